/*
 * Runs each service desk job, and the rules they rest on, against mongo-java-server in-process,
 * with the real repositories and guard joined as the example joins them, on examples/users.json:
 * u1, u2 and u3 at uni.nl (GUID guid-uni), u4 at other.nl.
 */
package briteno;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import briteno.manage.Manage;
import briteno.model.AccountBlock;
import briteno.model.Activity;
import briteno.model.ActivityEvent;
import briteno.model.SamlAuthenticationRequest;
import briteno.model.ServiceDeskStats;
import briteno.model.ServiceDeskUser;
import briteno.model.ServiceDeskUserDetail;
import briteno.model.ServiceDeskUserFilter;
import briteno.model.ServiceDeskUserSearchResult;
import briteno.model.ServiceProvider;
import briteno.model.User;
import briteno.repository.AccountBlockRepository;
import briteno.repository.ServiceDeskScope;
import briteno.repository.ServiceDeskUserRepository;
import briteno.repository.ServiceDeskUserRepository.BlockResult;
import briteno.security.AccountBlockGuard;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import tiqr.org.model.Registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server and template are shared by all tests, while setUp drops the database and reloads the
 * users before each one, so blocks, registrations and activities never carry over between tests.
 */
class ServiceDeskTest {

    /**
     * The only entity ID the Manage stub resolves; every other ID gives an empty Optional.
     */
    private static final String SP = "https://sp.example.org";
    /**
     * No role uids, so users come into this scope only through their tie to uni.nl: u1, u2 and u3.
     */
    private static final ServiceDeskScope UNI = new ServiceDeskScope("uni.nl", List.of(), "guid-uni");
    private static final AccountBlock.Actor ACTOR = new AccountBlock.Actor("desk", "Desk");
    /**
     * Passed as the context of each activity that a job records.
     */
    private static final Map<String, String> CONTEXT = Map.of("by", "test");

    private static MongoServer server;
    private static MongoTemplate mongoTemplate;

    /**
     * Records each entity ID handed to the Manage stub, in call order; JUnit makes a new instance
     * per test, so each test starts with an empty list.
     */
    private final List<String> lookups = new ArrayList<>();
    private AccountBlockGuard guard;
    private ServiceDeskUserRepository repository;

    @BeforeAll
    static void startServer() {
        // bindAndGetConnectionString binds the in-memory server to a local port, and "/test" names
        // the database in the resulting URI.
        server = new MongoServer(new MemoryBackend());
        mongoTemplate = new MongoTemplate(new SimpleMongoClientDatabaseFactory(server.bindAndGetConnectionString() + "/test"));
    }

    @AfterAll
    static void stopServer() {
        server.shutdownNow();
    }

    @BeforeEach
    void setUp() throws Exception {
        // Dropping the whole database clears users, account_blocks and registrations in one call.
        mongoTemplate.getDb().drop();
        // The file holds a JSON array, and Document.parse needs an object, so the array is wrapped
        // under a "users" key and read back as a list.
        mongoTemplate.insert(Document.parse("{\"users\": " + Files.readString(Path.of("examples/users.json")) + "}")
                .getList("users", Document.class), "users");
        ServiceProvider serviceProvider = new ServiceProvider();
        serviceProvider.setInstitutionGuid("guid-uni");
        // A blank coinInstitutionGuid next to guid-uni; the guard tests still find blocks by
        // guid-uni with it present.
        serviceProvider.setCoinInstitutionGuid(" ");
        Manage manage = entityId -> {
            // The ID is recorded before the lookup, so unknown IDs appear in lookups too.
            lookups.add(entityId);
            return Optional.ofNullable(SP.equals(entityId) ? serviceProvider : null);
        };
        AccountBlockRepository accountBlockRepository = new AccountBlockRepository(mongoTemplate);
        repository = new ServiceDeskUserRepository(mongoTemplate, accountBlockRepository);
        guard = new AccountBlockGuard(manage, accountBlockRepository);
    }

    // One test a job.

    @Test
    void guardFindsTheBlockingInstitution() {
        repository.block("u1", UNI, "fraud", ACTOR, CONTEXT);
        // Only requesterEntityId is set; the requester list and the issuer are null, and the guard
        // still resolves SP from that one field.
        assertEquals(Optional.of("uni.nl"), guard.blockingInstitution(user("u1"), new SamlAuthenticationRequest(null, SP, null)));
    }

    @Test
    void searchWithinScope() {
        // A page size of 2 against three matches: total still counts all three, while the page
        // holds only u1 and u3 in familyName order.
        ServiceDeskUserSearchResult result = repository.search(UNI, new HashMap<>(), filter(null), "familyName", true, 0, 2);
        assertEquals(3, result.total());
        assertEquals(0, result.page());
        assertEquals(2, result.pageSize());
        assertEquals(List.of("u1", "u3"), result.users().stream().map(ServiceDeskUser::id).toList());
        ServiceDeskUser jan = result.users().get(0);
        assertEquals("eduid-jan-uni", jan.eduId());
        assertEquals(List.of("app", "password"), jan.mfaMethods());
        assertEquals(List.of("employee@uni.nl", "member@uni.nl"), jan.affiliations());
    }

    @Test
    void findDetail() {
        ServiceDeskUserDetail detail = repository.findDetail("u2", UNI).orElseThrow();
        assertEquals("de Vries", detail.familyName());
        assertTrue(detail.namesVerified());
        assertEquals(List.of("idin"), detail.verifiedBy());
        assertEquals(List.of("student"), detail.affiliations());
        assertEquals(List.of("passkey"), detail.mfaMethods());
        assertEquals("Pieter", detail.institutionGivenName());
        // Before any block, u1's stored activities hold only MFA_RESET (see
        // conflictsAndUsersNotFound), so the two service login events in the detail come from
        // outside that list and are merged in around it.
        assertEquals(List.of(ActivityEvent.SERVICE_LAST_LOGIN, ActivityEvent.MFA_RESET, ActivityEvent.SERVICE_FIRST_LOGIN),
                repository.findDetail("u1", UNI).orElseThrow().activities().stream().map(Activity::getEvent).toList());
    }

    @Test
    void resetMfa() {
        // Two registrations of u1 and one of u4; the last assertion checks that the reset removes
        // only u1's two.
        mongoTemplate.insert(List.of(new Document("userId", "u1"), new Document("userId", "u1"), new Document("userId", "u4")), "registrations");
        assertTrue(repository.resetMfa("u1", UNI, CONTEXT));
        User user = user("u1");
        // After the reset, neither second factor key is left in surfSecureId.
        assertFalse(user.hasSecondFactor());
        assertEquals(ActivityEvent.MFA_RESET, lastEvent(user));
        // Registration comes from the tiqr library; reading it with findAll relies on its mapping
        // to the "registrations" collection that the documents were inserted into.
        assertEquals(List.of("u4"), mongoTemplate.findAll(Registration.class).stream().map(Registration::getUserId).toList());
    }

    @Test
    void findManagedUser() {
        assertEquals("jjansen", repository.findManagedUser("u1", UNI).orElseThrow().getUid());
        // u4 belongs to other.nl, so the UNI scope does not manage it.
        assertTrue(repository.findManagedUser("u4", UNI).isEmpty());
    }

    @Test
    void block() {
        assertEquals(BlockResult.DONE, repository.block("u1", UNI, "fraud", ACTOR, CONTEXT));
        assertTrue(repository.findDetail("u1", UNI).orElseThrow().blocked());
        assertEquals(ActivityEvent.BLOCKED_ACCOUNT, lastEvent(user("u1")));
    }

    @Test
    void unblock() {
        repository.block("u1", UNI, "fraud", ACTOR, CONTEXT);
        // DONE only because the block just before left an active block to lift.
        assertEquals(BlockResult.DONE, repository.unblock("u1", UNI, "sorted", ACTOR, CONTEXT));
        ServiceDeskUserDetail detail = repository.findDetail("u1", UNI).orElseThrow();
        assertFalse(detail.blocked());
        // The newest block comes first in the history, and it is the one just lifted.
        assertEquals(ACTOR, detail.blockHistory().get(0).getRemovedBy());
        assertEquals(ActivityEvent.DEBLOCKED_ACCOUNT, lastEvent(user("u1")));
    }

    @Test
    void stats() {
        ServiceDeskStats stats = repository.stats("uni.nl");
        assertEquals("2026-09", stats.since());
        assertEquals(1, stats.baseTotal());
        // One entry per month from since through the current UTC month inclusive; two months after
        // since, between gives 2, so the list has 3 entries, and it grows as time passes.
        long months = ChronoUnit.MONTHS.between(YearMonth.of(2026, 9), YearMonth.now(ZoneOffset.UTC)) + 1;
        assertEquals(months, stats.addedPerThreeMonths().size());
        assertEquals(List.of(1L, 0L, 1L), stats.addedPerThreeMonths().subList(0, 3));
        // The two users added plus the one baseTotal user give the three users at uni.nl.
        assertEquals(2, stats.addedPerThreeMonths().stream().mapToLong(Long::longValue).sum());
    }

    // The rules the jobs rest on.

    @Test
    void pagingIsClampedAndAnInvalidScopeFindsNothing() {
        ServiceDeskUserSearchResult large = repository.search(UNI, new HashMap<>(), filter(null), "email", true, -3, 500);
        // Page -3 is clamped to 0 and page size 500 to 100, so all three uni.nl users fit on one
        // page.
        assertEquals(List.of(0, 100, 3), List.of(large.page(), large.pageSize(), large.users().size()));
        // A page size of 0 is raised to 1, so one user comes back.
        assertEquals(1, repository.search(UNI, new HashMap<>(), filter(null), "email", true, 0, 0).users().size());
        ServiceDeskUserSearchResult invalid = repository.search(new ServiceDeskScope(" ", List.of(), "guid-uni"),
                new HashMap<>(), filter(null), "email", true, -3, 500);
        // A blank organization makes the scope invalid, so nothing is searched and the paging
        // values come back as given, unclamped: total 0, page -3, size 500.
        assertEquals(List.of(0L, -3L, 500L), List.of(invalid.total(), (long) invalid.page(), (long) invalid.pageSize()));
    }

    @Test
    void filters() {
        // "app" follows hasSecondFactor and matches only u1; "passkey" matches only u2.
        assertEquals(List.of("u1"), ids(UNI, new ServiceDeskUserFilter(null, List.of("app"), List.of(), List.of(), null)));
        assertEquals(List.of("u2"), ids(UNI, new ServiceDeskUserFilter(null, List.of("passkey"), List.of(), List.of(), null)));
        // Clearing u3's password shows that the "password" filter depends on that field, leaving
        // only u1.
        mongoTemplate.updateFirst(Query.query(Criteria.where("_id").is("u3")), Update.update("password", null), User.class);
        assertEquals(List.of("u1"), ids(UNI, new ServiceDeskUserFilter(null, List.of("password"), List.of(), List.of(), null)));
        assertEquals(List.of(), ids(UNI, new ServiceDeskUserFilter(null, List.of("sms"), List.of(), List.of(), null)));
        ServiceDeskScope other = new ServiceDeskScope("other.nl", List.of(), "guid-other");
        assertEquals(List.of("u4"), ids(other, new ServiceDeskUserFilter(null, List.of(), List.of("employee"), List.of(), null)));
        // "none" selects u3, the only uni.nl user this filter counts as having no affiliation.
        assertEquals(List.of("u3"), ids(UNI, new ServiceDeskUserFilter(null, List.of(), List.of("none"), List.of(), null)));
        // Keyed by eduPersonPrincipalName; a HashMap, because maps from Map.of throw on a null-key
        // lookup.
        Map<String, List<String>> roles = new HashMap<>(Map.of("jjansen@uni.nl", List.of("admin"), "asmit@other.nl", List.of("admin")));
        assertEquals(List.of("u1[admin]"), repository.search(UNI, roles, new ServiceDeskUserFilter(null, List.of(), List.of(), List.of("admin"), null),
                "email", true, 0, 10).users().stream().map(user -> user.id() + user.roles()).toList());
        repository.block("u2", UNI, "fraud", ACTOR, CONTEXT);
        // With u2 blocked by guid-uni, true keeps only u2 and false keeps the other two.
        assertEquals(List.of("u2"), ids(UNI, new ServiceDeskUserFilter(null, List.of(), List.of(), List.of(), true)));
        assertEquals(List.of("u1", "u3"), ids(UNI, new ServiceDeskUserFilter(null, List.of(), List.of(), List.of(), false)));
    }

    @Test
    void queryWordsAndEduIdValues() {
        // Case and extra spaces don't matter, and every word must match, so "jan visser" finds
        // nobody.
        assertEquals(List.of("u1"), ids(UNI, filter(" JAN  jansen ")));
        assertEquals(List.of(), ids(UNI, filter("jan visser")));
        assertEquals(List.of("u1"), ids(UNI, filter("eduid-jan")));
        // Without an institution GUID in the scope, an eduID value matches nobody.
        assertEquals(List.of(), ids(new ServiceDeskScope("uni.nl", List.of(), null), filter("eduid-jan")));
    }

    @Test
    void blockedUserOutsideTheScope() {
        repository.block("u1", UNI, "fraud", ACTOR, CONTEXT);
        // Removing u1's linked accounts leaves the active block as its only tie to UNI.
        mongoTemplate.updateFirst(new Query(Criteria.where("_id").is("u1")), new Update().unset("linkedAccounts"), User.class);
        assertTrue(ids(UNI, filter(null)).contains("u1"));
        assertTrue(repository.findDetail("u1", UNI).isPresent());
        assertEquals(BlockResult.CONFLICT, repository.block("u1", UNI, "again", ACTOR, CONTEXT));
        assertFalse(repository.resetMfa("u1", UNI, CONTEXT));
        // Search and detail still show u1, but block conflicts, and resetMfa and findManagedUser
        // refuse the user.
        assertTrue(repository.findManagedUser("u1", UNI).isEmpty());
        assertEquals(BlockResult.DONE, repository.unblock("u1", UNI, "sorted", ACTOR, CONTEXT));
        // Once the block is lifted, u1 has no tie to UNI left, so a second unblock no longer finds
        // the user.
        assertEquals(BlockResult.USER_NOT_FOUND, repository.unblock("u1", UNI, "sorted", ACTOR, CONTEXT));
    }

    @Test
    void conflictsAndUsersNotFound() {
        // No active block to lift gives CONFLICT, not USER_NOT_FOUND.
        assertEquals(BlockResult.CONFLICT, repository.unblock("u1", UNI, "none", ACTOR, CONTEXT));
        assertEquals(BlockResult.USER_NOT_FOUND, repository.block("u4", UNI, "fraud", ACTOR, CONTEXT));
        // A blank institution GUID means the scope cannot block, so the result is USER_NOT_FOUND.
        assertEquals(BlockResult.USER_NOT_FOUND, repository.block("u1", new ServiceDeskScope("uni.nl", List.of(), " "), "fraud", ACTOR, CONTEXT));
        // The role uid jjansen brings u1 into the other.nl scope without any other tie to it.
        ServiceDeskScope byRoleUid = new ServiceDeskScope("other.nl", List.of("jjansen"), "guid-other");
        assertEquals(BlockResult.DONE, repository.block("u1", byRoleUid, "fraud", ACTOR, CONTEXT));
        assertEquals(BlockResult.CONFLICT, repository.block("u1", byRoleUid, "fraud", ACTOR, CONTEXT));
        // The conflicting second block adds no activity; MFA_RESET is the entry already stored in
        // the users file.
        assertEquals(List.of(ActivityEvent.MFA_RESET, ActivityEvent.BLOCKED_ACCOUNT),
                user("u1").allActivities().stream().map(Activity::getEvent).toList());
    }

    @Test
    void activitiesAreCappedAtOneHundred() {
        // Together with the MFA_RESET already stored, 100 resets would make 101 entries; the cap
        // keeps 100, and all of them are MFA_RESET.
        for (int i = 0; i < 100; i++) {
            repository.resetMfa("u1", UNI, CONTEXT);
        }
        List<Activity> activities = user("u1").allActivities();
        assertEquals(100, activities.size());
        assertTrue(activities.stream().allMatch(activity -> activity.getEvent() == ActivityEvent.MFA_RESET));
    }

    @Test
    void guardSkipsBlankRepeatedAndUnknownEntityIds() {
        repository.block("u1", UNI, "fraud", ACTOR, CONTEXT);
        // A blank entry, an unknown ID, and SP given as a requester, the requester ID and the
        // issuer.
        SamlAuthenticationRequest request = new SamlAuthenticationRequest(List.of(" ", "unknown", SP), SP, SP);
        assertEquals(Optional.of("uni.nl"), guard.blockingInstitution(user("u1"), request));
        // The blank entry is never looked up, and SP is looked up once although it is given three
        // times.
        assertEquals(List.of("unknown", SP), lookups);
        assertEquals(Optional.empty(), guard.blockingInstitution(null, request));
        assertEquals(Optional.empty(), guard.blockingInstitution(user("u2"), request));
        // With only an unknown ID and a blank issuer, no service provider resolves, so no
        // institution can block.
        assertEquals(Optional.empty(), guard.blockingInstitution(user("u1"), new SamlAuthenticationRequest(List.of("unknown"), null, " ")));
    }

    @Test
    void organizationWithSpacesShowsAffiliationsAndInstitutionNames() {
        // Padded and upper case, yet it still matches users at uni.nl.
        ServiceDeskScope spaced = new ServiceDeskScope(" UNI.NL ", List.of(), "guid-uni");
        assertEquals(List.of("employee@uni.nl", "member@uni.nl"),
                repository.search(spaced, new HashMap<>(), filter("jan"), "email", true, 0, 10).users().get(0).affiliations());
        ServiceDeskUserDetail detail = repository.findDetail("u1", spaced).orElseThrow();
        assertEquals(List.of("employee@uni.nl", "member@uni.nl"), detail.affiliations());
        // The institution names differ from the user's own derived names.
        assertEquals(List.of("Johannes", "Jansen"), List.of(detail.institutionGivenName(), detail.institutionFamilyName()));
    }

    private static ServiceDeskUserFilter filter(String query) {
        return new ServiceDeskUserFilter(query, List.of(), List.of(), List.of(), null);
    }

    private List<String> ids(ServiceDeskScope scope, ServiceDeskUserFilter filter) {
        // Page 0 with room for 10 holds every match in these data, sorted by email.
        return repository.search(scope, new HashMap<>(), filter, "email", true, 0, 10).users().stream().map(ServiceDeskUser::id).toList();
    }

    private static User user(String id) {
        return mongoTemplate.findById(id, User.class);
    }

    private static ActivityEvent lastEvent(User user) {
        List<Activity> activities = user.allActivities();
        // The last element is the newest appended activity; this throws on a user with no
        // activities.
        return activities.get(activities.size() - 1).getEvent();
    }
}
