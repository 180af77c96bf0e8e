/*
 * Stores the account blocks that institutions set on users, and answers which of them are active.
 * A user has at most one active block per institution; a lifted block stays as history.
 */
package briteno.repository;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import briteno.model.AccountBlock;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class AccountBlockRepository {

    private final MongoTemplate mongoTemplate;

    public AccountBlockRepository(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public Set<String> blockedUserIds(String institutionGuid) {
        if (!StringUtils.hasText(institutionGuid)) {
            return Set.of();
        }
        return new HashSet<>(mongoTemplate.findDistinct(active(Criteria.where("institutionGuid").is(institutionGuid)),
                "userId", AccountBlock.class, String.class));
    }

    /**
     * All blocks of the user by the institution, lifted ones included, newest first.
     */
    public List<AccountBlock> history(String userId, String institutionGuid) {
        Query query = new Query(Criteria.where("userId").is(userId).and("institutionGuid").is(institutionGuid))
                .with(Sort.by(Sort.Direction.DESC, "blockedAt"));
        return mongoTemplate.find(query, AccountBlock.class);
    }

    public boolean isBlocked(String userId, String institutionGuid) {
        return mongoTemplate.exists(activeBlock(userId, institutionGuid), AccountBlock.class);
    }

    /**
     * Stores the block, unless the user already has an active block by the same institution.
     */
    public boolean block(AccountBlock accountBlock) {
        if (isBlocked(accountBlock.getUserId(), accountBlock.getInstitutionGuid())) {
            return false;
        }
        mongoTemplate.insert(accountBlock);
        return true;
    }

    /**
     * Lifts the active block of the user by the institution; false when there is none.
     */
    public boolean unblock(String userId, String institutionGuid, AccountBlock.Actor actor, String removalReason) {
        Update update = new Update()
                .currentDate("removedAt")
                .set("removedBy", actor)
                .set("removalReason", removalReason);
        return mongoTemplate.updateFirst(activeBlock(userId, institutionGuid), update, AccountBlock.class).getMatchedCount() > 0;
    }

    /**
     * The organization of an active block of the user by one of the institutions.
     */
    public Optional<String> blockingInstitution(String userId, Set<String> institutionGuids) {
        Query query = active(Criteria.where("userId").is(userId).and("institutionGuid").in(institutionGuids));
        return Optional.ofNullable(mongoTemplate.findOne(query, AccountBlock.class))
                .map(AccountBlock::getSchacHomeOrganization);
    }

    private static Query activeBlock(String userId, String institutionGuid) {
        return active(Criteria.where("userId").is(userId).and("institutionGuid").is(institutionGuid));
    }

    private static Query active(Criteria criteria) {
        return new Query(criteria.and("removedAt").is(null));
    }
}
