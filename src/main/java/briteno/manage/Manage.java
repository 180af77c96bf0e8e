/*
 * The service registry client of the larger program. The caller hands in its implementation; the
 * library only looks up service providers by entity ID.
 */
package briteno.manage;

import java.util.Optional;

import briteno.model.ServiceProvider;

public interface Manage {

    Optional<ServiceProvider> findServiceProviderByEntityId(String entityId);
}
