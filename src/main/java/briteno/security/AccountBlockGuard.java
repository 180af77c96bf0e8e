/*
 * Decides whether an institution blocks a user from logging in through a SAML request. It gathers
 * the request's requester entity IDs, its single requester entity ID and its issuer, and looks
 * each one up as a service provider in Manage. It then collects the institution GUIDs of the
 * providers it finds and asks the repository whether any of those institutions blocks the user.
 */
package briteno.security;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import briteno.manage.Manage;
import briteno.model.SamlAuthenticationRequest;
import briteno.model.User;
import briteno.repository.AccountBlockRepository;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class AccountBlockGuard {

    private final Manage manage;
    private final AccountBlockRepository accountBlockRepository;

    public AccountBlockGuard(Manage manage, AccountBlockRepository accountBlockRepository) {
        this.manage = manage;
        this.accountBlockRepository = accountBlockRepository;
    }

    /**
     * Returns empty without a repository query when the user is null or no GUID is found, but the
     * Manage lookups still run before the null check.
     */
    public Optional<String> blockingInstitution(User user, SamlAuthenticationRequest samlAuthenticationRequest) {
        Set<String> institutionGuids = institutionGuids(entityIds(samlAuthenticationRequest));
        if (user == null || institutionGuids.isEmpty()) {
            return Optional.empty();
        }
        return accountBlockRepository.blockingInstitution(user.getId(), institutionGuids);
    }

    /**
     * Drops null or blank IDs and collapses duplicates while keeping first-seen order, so an
     * issuer equal to the requester entity ID is looked up only once.
     */
    private static Set<String> entityIds(SamlAuthenticationRequest samlAuthenticationRequest) {
        Collection<String> requesterEntityIds = samlAuthenticationRequest.getRequesterEntityIds();
        return Stream.concat(
                        requesterEntityIds == null ? Stream.empty() : requesterEntityIds.stream(),
                        Stream.of(
                                samlAuthenticationRequest.getRequesterEntityId(),
                                samlAuthenticationRequest.getIssuer()))
                .filter(StringUtils::hasText)
                .collect(LinkedHashSet::new, Set::add, Set::addAll);
    }

    /**
     * Entity IDs with no provider in Manage add nothing, and each provider that is found adds up
     * to two GUIDs, with blank ones skipped.
     */
    private Set<String> institutionGuids(Set<String> entityIds) {
        return entityIds.stream()
                .map(this.manage::findServiceProviderByEntityId)
                .flatMap(Optional::stream)
                .flatMap(serviceProvider -> Stream.of(
                        serviceProvider.getInstitutionGuid(),
                        serviceProvider.getCoinInstitutionGuid()))
                .filter(StringUtils::hasText)
                .collect(LinkedHashSet::new, Set::add, Set::addAll);
    }
}
