/*
 * A login block of a user by one institution, set and lifted by a service desk employee. The block
 * stays stored after it is lifted, as part of the user's block history.
 */
package briteno.model;

import java.util.Date;

import lombok.Getter;
import lombok.ToString;

import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@ToString
@Document("account_blocks")
public class AccountBlock {

    private String id;
    private final String userId;
    private final String institutionGuid;
    private final String schacHomeOrganization;
    private final String reason;
    private final Actor blockedBy;
    private Date blockedAt = new Date();
    private Date removedAt;
    private Actor removedBy;
    private String removalReason;

    public AccountBlock(String userId, String institutionGuid, String schacHomeOrganization, String reason, Actor blockedBy) {
        this.userId = userId;
        this.institutionGuid = institutionGuid;
        this.schacHomeOrganization = schacHomeOrganization;
        this.reason = reason;
        this.blockedBy = blockedBy;
    }

    public boolean isActive() {
        return removedAt == null;
    }

    /**
     * The service desk employee who set or lifted a block.
     */
    public record Actor(String uid, String name) {
    }
}
