/*
 * Does the caller's part of the library's wiring and runs each service desk job once: it loads the
 * users of a JSON file into MongoDB, then searches, opens, resets, blocks and unblocks the first
 * user found in the given scope, checks the login block for a SAML request, and prints the
 * institution's stats.
 *
 * Arguments: users.json organization institutionGuid [query]. The setting mongodb.uri names the
 * database (default: the stand-in from stubs/ on 127.0.0.1:27017).
 */

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import briteno.manage.Manage;
import briteno.model.AccountBlock;
import briteno.model.SamlAuthenticationRequest;
import briteno.model.ServiceDeskUserFilter;
import briteno.model.ServiceDeskUserSearchResult;
import briteno.model.ServiceProvider;
import briteno.model.User;
import briteno.repository.AccountBlockRepository;
import briteno.repository.ServiceDeskScope;
import briteno.repository.ServiceDeskUserRepository;
import briteno.security.AccountBlockGuard;

import org.bson.Document;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;

public class ServiceDeskExample {

    private static final String ENTITY_ID = "https://sp.example.org";

    public static void main(String[] args) throws Exception {
        String uri = System.getProperty("mongodb.uri", "mongodb://127.0.0.1:27017/service-desk");
        MongoTemplate mongoTemplate = new MongoTemplate(new SimpleMongoClientDatabaseFactory(uri));
        List<Document> users = Document.parse("{\"users\": " + Files.readString(Path.of(args[0])) + "}")
                .getList("users", Document.class);
        mongoTemplate.dropCollection("users");
        mongoTemplate.insert(users, "users");

        ServiceDeskScope scope = new ServiceDeskScope(args[1], List.of(), args[2]);
        ServiceProvider serviceProvider = new ServiceProvider();
        serviceProvider.setEntityId(ENTITY_ID);
        serviceProvider.setInstitutionGuid(args[2]);
        Map<String, ServiceProvider> serviceProviders = Map.of(ENTITY_ID, serviceProvider);
        Manage manage = entityId -> Optional.ofNullable(serviceProviders.get(entityId));

        AccountBlockRepository accountBlockRepository = new AccountBlockRepository(mongoTemplate);
        ServiceDeskUserRepository repository = new ServiceDeskUserRepository(mongoTemplate, accountBlockRepository);
        AccountBlockGuard guard = new AccountBlockGuard(manage, accountBlockRepository);

        // A HashMap, as roles() looks up users without an eduPersonPrincipalName by a null key.
        ServiceDeskUserSearchResult result = repository.search(scope, new HashMap<>(),
                new ServiceDeskUserFilter(args.length > 3 ? args[3] : null, List.of(), List.of(), List.of(), null),
                "familyName", true, 0, 10);
        System.out.println("search: " + result);
        if (result.users().isEmpty()) {
            return;
        }
        String id = result.users().get(0).id();
        Map<String, String> context = Map.of("source", "example");
        AccountBlock.Actor actor = new AccountBlock.Actor("desk", "Service Desk");
        SamlAuthenticationRequest request = new SamlAuthenticationRequest(List.of(), ENTITY_ID, ENTITY_ID);

        System.out.println("findDetail: " + repository.findDetail(id, scope));
        System.out.println("resetMfa: " + repository.resetMfa(id, scope, context));
        User user = repository.findManagedUser(id, scope).orElse(null);
        System.out.println("findManagedUser: " + (user == null ? "none" : user.getUid()));
        System.out.println("block: " + repository.block(id, scope, "example", actor, context));
        System.out.println("block again: " + repository.block(id, scope, "example", actor, context));
        System.out.println("blockingInstitution: " + guard.blockingInstitution(user, request));
        System.out.println("unblock: " + repository.unblock(id, scope, "example", actor, context));
        System.out.println("blockingInstitution: " + guard.blockingInstitution(user, request));
        System.out.println("stats: " + repository.stats(args[1]));
    }
}
