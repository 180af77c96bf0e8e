/*
 * Runs the service desk's queries and updates on MongoDB user documents, with each user lookup
 * limited to the users of one institution. A scope gives that institution through its
 * organization, its role uids and its GUID. Blocks live in AccountBlockRepository, and the blocked
 * ids it returns are fed into the criteria, so a user blocked by the institution stays reachable
 * even without a linked account there. Search and detail turn users into DTOs through shared
 * helpers for MFA methods, affiliations and activities. Block, unblock and MFA reset first check
 * that the user is in scope, then write, then append a capped activity entry.
 */
package briteno.repository;

import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import briteno.model.AccountBlock;
import briteno.model.Activity;
import briteno.model.ActivityEvent;
import briteno.model.EduID;
import briteno.model.ExternalLinkedAccount;
import briteno.model.LinkedAccount;
import briteno.model.ProvisionedLinkedAccount;
import briteno.model.ServiceDeskStats;
import briteno.model.ServiceDeskUser;
import briteno.model.ServiceDeskUserDetail;
import briteno.model.ServiceDeskUserFilter;
import briteno.model.ServiceDeskUserSearchResult;
import briteno.model.ServiceProvider;
import briteno.model.User;

import com.mongodb.client.result.UpdateResult;
import org.bson.Document;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Collation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import tiqr.org.model.Registration;

/**
 * Institution scoped user search, details, blocking and stats for the service desk.
 */
@Repository
public class ServiceDeskUserRepository {

    /**
     * Upper bound for a requested page size; search clamps anything larger down to this.
     */
    public static final int MAX_PAGE_SIZE = 100;
    /**
     * Secondary strength ignores case but still tells accented letters apart, so equality checks
     * and the sort order in search treat "Jansen" and "jansen" alike.
     */
    public static final Collation CASE_INSENSITIVE = Collation.of(Locale.ENGLISH).strength(Collation.ComparisonLevel.secondary());

    /**
     * User fields that each search word is matched against as a case-insensitive substring.
     */
    private static final List<String> SEARCH_FIELDS = List.of("email", "givenName", "familyName", "chosenName", "uid");

    private final MongoTemplate mongoTemplate;
    private final AccountBlockRepository accountBlockRepository;

    /**
     * USER_NOT_FOUND also covers an invalid scope or a scope that may not block, so callers cannot
     * tell these apart.
     */
    public enum BlockResult {DONE, USER_NOT_FOUND, CONFLICT}

    public ServiceDeskUserRepository(MongoTemplate mongoTemplate, AccountBlockRepository accountBlockRepository) {
        this.mongoTemplate = mongoTemplate;
        this.accountBlockRepository = accountBlockRepository;
    }

    public ServiceDeskUserSearchResult search(ServiceDeskScope scope,
                                              Map<String, List<String>> rolesByEduPersonPrincipalName,
                                              ServiceDeskUserFilter filter,
                                              String sortBy, boolean ascending,
                                              int page, int pageSize) {
        // An invalid scope yields an empty result that echoes the raw page and pageSize without
        // clamping them.
        if (!scope.isValid()) {
            return new ServiceDeskUserSearchResult(List.of(), 0, page, pageSize);
        }
        // Clamps the inputs: pageSize 500 becomes 100, pageSize 0 or negative becomes 1, and page
        // -3 becomes 0.
        int size = Math.max(1, Math.min(pageSize, MAX_PAGE_SIZE));
        int pageNumber = Math.max(0, page);

        // Fetched once and used three times: to widen the scope, for the blocked filter and for
        // each DTO's blocked flag.
        Set<String> blockedUserIds = accountBlockRepository.blockedUserIds(scope.institutionGuid());

        List<Criteria> all = new ArrayList<>();
        // Every criterion in this list is combined with AND, so each filter narrows the
        // institution scope further.
        all.add(institutionCriteria(scope, blockedUserIds));
        all.addAll(searchCriteria(filter.query(), scope.institutionGuid()));
        if (!CollectionUtils.isEmpty(filter.mfaMethods())) {
            all.add(mfaCriteria(filter.mfaMethods()));
        }
        if (!CollectionUtils.isEmpty(filter.affiliations())) {
            all.add(affiliationCriteria(filter.affiliations(), scope.schacHomeOrganization()));
        }
        if (!CollectionUtils.isEmpty(filter.roles())) {
            all.add(roleCriteria(filter.roles(), rolesByEduPersonPrincipalName));
        }
        // Null means no blocked filter; true keeps only ids in the blocked set, and false excludes
        // them.
        if (filter.blocked() != null) {
            all.add(filter.blocked() ? Criteria.where("_id").in(blockedUserIds) : Criteria.where("_id").nin(blockedUserIds));
        }

        // The collation is attached to the query, so the count and the paged find share the same
        // matching rules.
        Query query = new Query(new Criteria().andOperator(all)).collation(CASE_INSENSITIVE);
        // The count runs on the filter without paging, so total is the full number of matches and
        // not the size of this page.
        long total = mongoTemplate.count(query, User.class);

        Sort.Direction direction = ascending ? Sort.Direction.ASC : Sort.Direction.DESC;
        // Any sortBy other than "email" sorts by family name, then given name; email always breaks
        // ties in ascending order, whatever the chosen direction.
        Sort sort = "email".equals(sortBy) ? Sort.by(direction, "email")
                : Sort.by(direction, "familyName", "givenName").and(Sort.by("email"));

        // query.with changes the query in place, which is why the count had to run first.
        List<User> users = mongoTemplate.find(query.with(PageRequest.of(pageNumber, size, sort)), User.class);
        // Roles are not part of the stored user; they come from the caller's map keyed by
        // eduPersonPrincipalName.
        List<ServiceDeskUser> dtos = users.stream()
                .map(user -> toServiceDeskUser(user, scope, blockedUserIds.contains(user.getId()))
                        .withRoles(roles(user, rolesByEduPersonPrincipalName)))
                .toList();

        return new ServiceDeskUserSearchResult(dtos, total, pageNumber, size);
    }

    /**
     * Scope filter without the blocked-user exception; users must match by linked account or role
     * uid.
     */
    private Criteria institutionCriteria(ServiceDeskScope scope) {
        return institutionCriteria(scope.schacHomeOrganization(), scope.roleUids());
    }

    /**
     * Scope, extended with the users that are blocked for the scope's institution.
     */
    private Criteria institutionCriteria(ServiceDeskScope scope, Set<String> blockedUserIds) {
        // With an empty blocked set, no extra OR branch is added.
        Criteria criteria = institutionCriteria(scope);
        if (CollectionUtils.isEmpty(blockedUserIds)) {
            return criteria;
        }
        return new Criteria().orOperator(criteria, Criteria.where("_id").in(blockedUserIds));
    }

    private Criteria institutionCriteria(String schacHomeOrganization, Collection<String> roleUids) {
        // Lowercased and trimmed so that " UNI.NL " compares equal to the stored value; this
        // assumes the stored organization values are lowercase too.
        String organization = schacHomeOrganization.trim().toLowerCase(Locale.ROOT);
        List<Criteria> alternatives = new ArrayList<>(List.of(
                Criteria.where("linkedAccounts.schacHomeOrganization").is(organization),
                Criteria.where("externalLinkedAccounts.schacHomeOrganization").is(organization)));
        // stats passes an empty list here, so there only linked and external linked accounts
        // decide membership.
        if (!CollectionUtils.isEmpty(roleUids)) {
            alternatives.add(Criteria.where("uid").in(roleUids));
        }
        return new Criteria().orOperator(alternatives.toArray(Criteria[]::new));
    }

    /**
     * Splits the query on whitespace into words; each word becomes its own criterion, and because
     * search combines them with AND, every word must match some field. For example "jan smit"
     * needs "jan" in one field and "smit" in the same or another field.
     */
    private List<Criteria> searchCriteria(String searchQuery, String institutionGuid) {
        if (!StringUtils.hasText(searchQuery)) {
            return List.of();
        }
        return List.of(searchQuery.trim().split("\\s+")).stream().map(word -> {
            // Pattern.quote makes characters such as "." or "+" match literally, and the match is
            // a substring match, not a prefix match.
            Pattern contains = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE);
            List<Criteria> fields = new ArrayList<>(SEARCH_FIELDS.stream()
                    .map(field -> Criteria.where(field).regex(contains))
                    .toList());
            // The eduID value is searched only when a GUID is set, and only among eduIDs tied to
            // that institution directly or through one of their services.
            if (StringUtils.hasText(institutionGuid)) {
                fields.add(Criteria.where("eduIDS").elemMatch(new Criteria().andOperator(
                        Criteria.where("value").regex(contains),
                        new Criteria().orOperator(
                                Criteria.where("serviceInstutionGuid").is(institutionGuid),
                                Criteria.where("services.institutionGuid").is(institutionGuid)))));
            }
            return new Criteria().orOperator(fields.toArray(Criteria[]::new));
        }).toList();
    }


    /**
     * "none" means: no linked account with an affiliation at this institution. The scope
     * criterion is part of the elemMatch, so a user with an employee affiliation at
     * another institution is still found.
     */
    private Criteria affiliationCriteria(List<String> affiliationIds, String schacHomeOrganization) {
        // Organization is normalised the same way as in institutionCriteria so the elemMatch
        // values line up.
        String organization = schacHomeOrganization.trim().toLowerCase(Locale.ROOT);
        List<Criteria> affiliationCriteria = affiliationIds.stream()
                .map(id -> "none".equals(id) ? notLinkedCriteria(organization) : withAffiliation(id, organization))
                .toList();
        // Selected affiliations are combined with AND; choosing "none" together with any other id
        // can therefore never match.
        return new Criteria().andOperator(affiliationCriteria.toArray(Criteria[]::new));
    }

    private Criteria withAffiliation(String affiliationId, String organization) {
        String names = "employee".equals(affiliationId) ? "employee|staff" : Pattern.quote(affiliationId);
        Pattern pattern = Pattern.compile("^(" + names + ")(@.*)?$", Pattern.CASE_INSENSITIVE);
        return new Criteria().orOperator(
                linkedAccountWith("linkedAccounts", organization, Criteria.where("eduPersonAffiliations").regex(pattern)),
                linkedAccountWith("externalLinkedAccounts", organization, Criteria.where("affiliations").regex(pattern)));
    }

    /**
     * NOR over both arrays: the user must have no linked or external account at this organization
     * with a non-empty affiliation list. An account there with an empty list still counts as
     * "none".
     */
    private Criteria notLinkedCriteria(String organization) {
        return new Criteria().norOperator(
                linkedAccountWith("linkedAccounts", organization, Criteria.where("eduPersonAffiliations.0").exists(true)),
                linkedAccountWith("externalLinkedAccounts", organization, Criteria.where("affiliations.0").exists(true)));
    }

    /**
     * elemMatch forces organization and affiliation to match within the same array element, so an
     * affiliation from one institution cannot pair with an account at another.
     */
    private Criteria linkedAccountWith(String field, String organization, Criteria affiliationCriteria) {
        return Criteria.where(field).elemMatch(new Criteria().andOperator(
                Criteria.where("schacHomeOrganization").is(organization),
                affiliationCriteria));
    }


    private Criteria roleCriteria(List<String> roles, Map<String, List<String>> rolesByEduPersonPrincipalName) {
        Map<String, List<String>> uidsBySchacHomeOrganization = rolesByEduPersonPrincipalName.entrySet().stream()
                .filter(entry -> entry.getKey().lastIndexOf('@') > 0)
                .filter(entry -> entry.getValue().containsAll(roles))
                .map(Map.Entry::getKey)
                .collect(Collectors.groupingBy(eduPersonPrincipalName -> eduPersonPrincipalName.substring(eduPersonPrincipalName.lastIndexOf('@') + 1),
                        Collectors.mapping(eduPersonPrincipalName -> eduPersonPrincipalName.substring(0, eduPersonPrincipalName.lastIndexOf('@')),
                                Collectors.toList())));

        // No qualifying principal means the filter must match nothing; "_id does not exist" never
        // holds for a stored document.
        if (uidsBySchacHomeOrganization.isEmpty()) {
            return Criteria.where("_id").exists(false);
        }
        // One AND pair per organization, matched against the user's top-level
        // schacHomeOrganization field rather than against the linked accounts.
        return new Criteria().orOperator(uidsBySchacHomeOrganization.entrySet().stream()
                .map(entry -> new Criteria().andOperator(
                        Criteria.where("uid").in(entry.getValue()),
                        Criteria.where("schacHomeOrganization").is(entry.getKey())))
                .toArray(Criteria[]::new));
    }


    /**
     * Methods are combined with AND, so selecting both "app" and "passkey" keeps only users with
     * both.
     */
    private Criteria mfaCriteria(List<String> methods) {
        return new Criteria().andOperator(methods.stream()
                .map(this::mfaMethodCriteria)
                .toArray(Criteria[]::new));
    }

    private Criteria mfaMethodCriteria(String method) {
        return switch (method) {
            // Either of these two surfSecureId sub-fields counts as an app second factor.
            case "app" -> new Criteria().orOperator(
                    Criteria.where("surfSecureId.phone-verified").exists(true),
                    Criteria.where("surfSecureId.recovery-code").exists(true));
            // The existence of element 0 means the credential array is non-empty.
            case "passkey" -> Criteria.where("publicKeyCredentials.0").exists(true);
            // A password field that is null or an empty string does not count, matching the
            // hasText check in mfaMethods.
            case "password" -> Criteria.where("password").exists(true).nin(null, "");
            // An unknown method name matches no user instead of being ignored.
            default -> Criteria.where("_id").exists(false);
        };
    }

    /**
     * Users of the institution added per month, from the first month with a registration
     * up to the current month; users without a registration date count as the baseline.
     */
    public ServiceDeskStats stats(String schacHomeOrganization) {
        // A blank organization returns empty stats without querying.
        if (!StringUtils.hasText(schacHomeOrganization)) {
            return new ServiceDeskStats(null, 0, List.of());
        }
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(institutionCriteria(schacHomeOrganization, List.of())),
                context -> createdPerMonth());
        List<Document> results = mongoTemplate.aggregate(aggregation, User.class, Document.class).getMappedResults();

        long baseTotal = 0;
        TreeMap<YearMonth, Long> perMonth = new TreeMap<>();
        for (Document result : results) {
            // The group stage yields one document per year-month plus at most one with a null _id
            // for users without a usable creation time.
            long count = ((Number) result.get("count")).longValue();
            String month = result.getString("_id");
            if (month == null) {
                baseTotal += count;
            } else {
                // Parses the "yyyy-MM" string from the group stage; merge only matters if the same
                // month were to appear twice.
                perMonth.merge(YearMonth.parse(month), count, Long::sum);
            }
        }

        String since = null;
        List<Long> addedPerMonth = new ArrayList<>();
        if (!perMonth.isEmpty()) {
            // Each list entry is one calendar month from the earliest month up to the current UTC
            // month, with zero for months that had no new users. A first month two months before
            // now gives three entries.
            YearMonth start = perMonth.firstKey();
            YearMonth end = YearMonth.now(ZoneOffset.UTC);
            // If the earliest month lies after the current month, since is still set but the list
            // stays empty.
            since = start.toString();
            for (YearMonth month = start; !month.isAfter(end); month = month.plusMonths(1)) {
                addedPerMonth.add(perMonth.getOrDefault(month, 0L));
            }
        }
        return new ServiceDeskStats(since, baseTotal, addedPerMonth);
    }

    /**
     * Users without a registration date count as the base total; valid dates as year-month.
     */
    private Document createdPerMonth() {
        // created is treated as seconds since the epoch and scaled to milliseconds for $toDate.
        Document asDate = new Document("$toDate",
                new Document("$multiply", Arrays.asList("$created", 1000L)));
        Document yearMonth = new Document("$dateToString", new Document("format", "%Y-%m").append("date", asDate));
        // A missing, null, zero or negative created value fails this test and falls into the null
        // group that stats counts as the base total.
        Document hasCreated = new Document("$gt", Arrays.asList(new Document("$ifNull", Arrays.asList("$created", 0L)), 0L));
        // $dateToString formats in UTC when no timezone is given, which matches the UTC end month
        // used in stats.
        return new Document("$group", new Document("_id", new Document("$cond",
                        Arrays.asList(hasCreated, yearMonth, null)))
                .append("count", new Document("$sum", 1)));
    }

    public Optional<ServiceDeskUserDetail> findDetail(String id, ServiceDeskScope scope) {
        if (!scope.isValid() || !StringUtils.hasText(id)) {
            return Optional.empty();
        }
        String organization = scope.schacHomeOrganization().trim();
        // Blocked users are allowed here, so the desk can still open a user it blocked after their
        // link to the institution is gone.
        User user = mongoTemplate.findOne(userInScope(id, scope, true), User.class);
        if (user == null) {
            return Optional.empty();
        }
        // The active flag below comes from the same history list, so both stay consistent with
        // each other.
        List<AccountBlock> blockHistory = accountBlockRepository.history(user.getId(), scope.institutionGuid());
        // Distinct names of the IdP scoping enum across external accounts; accounts without a
        // scoping are skipped.
        List<String> verifiedBy = user.getExternalLinkedAccounts().stream()
                .map(ExternalLinkedAccount::getIdpScoping)
                .filter(Objects::nonNull)
                .map(Enum::name)
                .distinct()
                .toList();
        boolean namesVerified = user.getExternalLinkedAccounts().stream()
                .anyMatch(ExternalLinkedAccount::areNamesValidated);

        return Optional.of(new ServiceDeskUserDetail(
                user.getId(),
                user.getUid(),
                user.getEduPersonPrincipalName(),
                user.getEmail(),
                user.getDerivedGivenName(),
                user.getDerivedFamilyName(),
                user.getChosenName(),
                user.getDerivedDateOfBirth(),
                namesVerified,
                blockHistory.stream().anyMatch(AccountBlock::isActive),
                blockHistory,
                mfaMethods(user),
                affiliations(user, organization),
                verifiedBy,
                activities(user),
                institutionName(user, organization, ProvisionedLinkedAccount::getGivenName),
                institutionName(user, organization, ProvisionedLinkedAccount::getFamilyName)));
    }

    /**
     * First non-empty name from the linked or external linked accounts at the given institution.
     */
    private String institutionName(User user, String organization,
                                   Function<ProvisionedLinkedAccount, String> name) {
        // Linked accounts are searched before external ones, so a name from a linked account wins
        // when both are present.
        return Stream.concat(
                        user.getLinkedAccounts().stream().filter(a -> organization.equalsIgnoreCase(a.getSchacHomeOrganization())),
                        user.getExternalLinkedAccounts().stream().filter(a -> organization.equalsIgnoreCase(a.getSchacHomeOrganization())))
                .map(name)
                .filter(StringUtils::hasText)
                .findFirst()
                .orElse(null);
    }

    /**
     * Removes the user's SURFsecureID second factor and tiqr registrations, and records
     * an MFA reset activity.
     */
    public boolean resetMfa(String id, ServiceDeskScope scope, Map<String, String> context) {
        // Returns false for both bad input and an unmatched user; callers cannot tell these apart.
        if (!scope.isValid() || !StringUtils.hasText(id)) {
            return false;
        }
        // No blocked exception here: a blocked user outside the scope cannot have their MFA reset.
        Query query = userInScope(id, scope, false);
        Activity activity = new Activity(id, ActivityEvent.MFA_RESET, new Date(), context);
        // Removes the second factor and appends the activity in one update; slice(-100) keeps only
        // the newest 100 activities.
        Update update = new Update()
                .unset("surfSecureId")
                .push("activities").slice(-100).each(activity);
        UpdateResult result = mongoTemplate.updateFirst(query, update, User.class);
        // Registrations are removed only after the user matched, so an out-of-scope id leaves them
        // untouched.
        if (result.getMatchedCount() == 0) {
            return false;
        }
        // Removes every Registration whose userId is this id, not just the first.
        mongoTemplate.remove(new Query(Criteria.where("userId").is(id)), Registration.class);
        return true;
    }

    public Optional<User> findManagedUser(String id, ServiceDeskScope scope) {
        if (!scope.isValid() || !StringUtils.hasText(id)) {
            return Optional.empty();
        }
        return Optional.ofNullable(mongoTemplate.findOne(userInScope(id, scope, false), User.class));
    }

    /**
     * Query for a single user within the scope; when allowed, a user blocked for the
     * scope's institution is found regardless of the scope.
     */
    private Query userInScope(String id, ServiceDeskScope scope, boolean allowBlockedException) {
        // Checking for a block costs an extra lookup, done only when the caller allows the
        // exception.
        if (allowBlockedException && accountBlockRepository.isBlocked(id, scope.institutionGuid())) {
            return new Query(Criteria.where("_id").is(id));
        }
        // Without the exception, both the id and the institution scope must match.
        return new Query(new Criteria().andOperator(
                Criteria.where("_id").is(id),
                institutionCriteria(scope)));
    }

    /**
     * Blocks the account for the scope's institution and records the activity;
     * CONFLICT when the block could not be added.
     */
    public BlockResult block(String id, ServiceDeskScope scope, String reason, AccountBlock.Actor actor, Map<String, String> context) {
        // Existence is checked with the blocked exception, so a user already blocked can reach the
        // repository and get CONFLICT rather than USER_NOT_FOUND.
        if (!scope.isValid() || !scope.canBlock() || !StringUtils.hasText(id)
                || !mongoTemplate.exists(userInScope(id, scope, true), User.class)) {
            return BlockResult.USER_NOT_FOUND;
        }
        AccountBlock accountBlock = new AccountBlock(id, scope.institutionGuid(), scope.schacHomeOrganization(), reason, actor);
        // The activity is recorded only after the block was stored, so a conflict leaves the
        // activity list unchanged.
        if (!accountBlockRepository.block(accountBlock)) {
            return BlockResult.CONFLICT;
        }
        recordActivity(id, ActivityEvent.BLOCKED_ACCOUNT, context);
        return BlockResult.DONE;
    }

    /**
     * Lifts the account block for the scope's institution and records the activity;
     * CONFLICT when no block could be lifted.
     */
    public BlockResult unblock(String id, ServiceDeskScope scope, String removalReason, AccountBlock.Actor actor, Map<String, String> context) {
        if (!scope.isValid() || !scope.canBlock() || !StringUtils.hasText(id)
                || !mongoTemplate.exists(userInScope(id, scope, true), User.class)) {
            return BlockResult.USER_NOT_FOUND;
        }
        // The user must still be findable, and the blocked exception is what lets an unblock work
        // once the user has left the scope.
        if (!accountBlockRepository.unblock(id, scope.institutionGuid(), actor, removalReason)) {
            return BlockResult.CONFLICT;
        }
        recordActivity(id, ActivityEvent.DEBLOCKED_ACCOUNT, context);
        return BlockResult.DONE;
    }

    /**
     * The update's result is ignored; if the id no longer matches, nothing is written and no error
     * is raised.
     */
    private void recordActivity(String userId, ActivityEvent event, Map<String, String> context) {
        Activity activity = new Activity(userId, event, new Date(), context);
        // Same cap as in resetMfa: only the newest 100 activities are kept.
        Update update = new Update().push("activities").slice(-100).each(activity);
        mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(userId)), update, User.class);
    }

    /**
     * All known activities, newest first: eduID events + service first use and latest login (nl label when present).
     */
    private List<Activity> activities(User user) {
        List<Activity> result = new ArrayList<>(user.allActivities());
        for (EduID eduID : user.getEduIDS()) {
            for (ServiceProvider service : eduID.getServices()) {
                // The same context map is shared by the first-login and last-login activities of
                // one service.
                Map<String, String> context = new LinkedHashMap<>();
                // Falls back to the entity id when the service has no name; "serviceNl" is added
                // only when a Dutch name exists.
                context.put("service", StringUtils.hasText(service.getName()) ? service.getName() : service.getEntityId());
                if (StringUtils.hasText(service.getNameNl())) {
                    context.put("serviceNl", service.getNameNl());
                }
                // A service without its own creation time inherits the eduID's creation time; if
                // both are null, no first-login entry is made.
                Date first = service.getCreatedAt() != null ? service.getCreatedAt() : eduID.getCreatedAt();
                if (first != null) {
                    result.add(new Activity(user.getId(), ActivityEvent.SERVICE_FIRST_LOGIN, first, context));
                }
                // A last login equal to the first login is left out, so a single visit shows only
                // once.
                if (service.getLastLogin() != null && !service.getLastLogin().equals(first)) {
                    result.add(new Activity(user.getId(), ActivityEvent.SERVICE_LAST_LOGIN, service.getLastLogin(), context));
                }
            }
        }
        // nullsFirst followed by reversed sorts newest first and puts activities without a date at
        // the end.
        result.sort(Comparator.comparing(Activity::getDateTime, Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
        return result;
    }

    private ServiceDeskUser toServiceDeskUser(User user, ServiceDeskScope scope, boolean blocked) {
        // The chosen name replaces the given name when present; blank parts are dropped, so a user
        // with only a family name gets no leading space.
        String displayName = String.join(" ", Stream.of(
                        StringUtils.hasText(user.getChosenName()) ? user.getChosenName() : user.getGivenName(),
                        user.getFamilyName())
                .filter(StringUtils::hasText)
                .toList());
        return new ServiceDeskUser(
                user.getId(),
                user.getUid(),
                eduId(user, scope.institutionGuid()),
                displayName,
                user.getEmail(),
                blocked,
                mfaMethods(user),
                affiliations(user, scope.schacHomeOrganization().trim()),
                List.of(),
                user.getEduPersonPrincipalName());
    }

    /**
     * Returns the eduID value tied to the institution by its own GUID or by one of its services;
     * otherwise, or when no GUID is set, it falls back to the uid.
     */
    private String eduId(User user, String institutionGuid) {
        if (!StringUtils.hasText(institutionGuid)) {
            return user.getUid();
        }
        return user.getEduIDS().stream()
                .filter(eduID -> institutionGuid.equals(eduID.getServiceInstutionGuid())
                        || eduID.getServices().stream().anyMatch(service -> institutionGuid.equals(service.getInstitutionGuid())))
                .map(EduID::getValue)
                .findFirst()
                .orElse(user.getUid());
    }

    private List<String> roles(User user, Map<String, List<String>> rolesByEduPersonPrincipalName) {
        return rolesByEduPersonPrincipalName.getOrDefault(user.getEduPersonPrincipalName(), List.of());
    }

    /**
     * Order is always app, passkey, password, following the same three checks that
     * mfaMethodCriteria filters on.
     */
    private List<String> mfaMethods(User user) {
        List<String> methods = new ArrayList<>();
        if (user.hasSecondFactor()) {
            methods.add("app");
        }
        if (!CollectionUtils.isEmpty(user.getPublicKeyCredentials())) {
            methods.add("passkey");
        }
        if (StringUtils.hasText(user.getPassword())) {
            methods.add("password");
        }
        return methods;
    }

    /**
     * Organization is compared ignoring case; callers pass it trimmed, as the query criteria
     * trim it.
     */
    private List<String> affiliations(User user, String schacHomeOrganization) {
        List<String> affiliations = new ArrayList<>();
        user.getLinkedAccounts().stream()
                .filter(linkedAccount -> schacHomeOrganization.equalsIgnoreCase(linkedAccount.getSchacHomeOrganization()))
                .map(LinkedAccount::getEduPersonAffiliations)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .forEach(affiliations::add);
        user.getExternalLinkedAccounts().stream()
                .filter(linkedAccount -> schacHomeOrganization.equalsIgnoreCase(linkedAccount.getSchacHomeOrganization()))
                .map(ExternalLinkedAccount::getAffiliations)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .forEach(affiliations::add);
        // distinct keeps the first occurrence, so affiliations from linked accounts come before
        // those from external accounts.
        return affiliations.stream().distinct().toList();
    }

}
