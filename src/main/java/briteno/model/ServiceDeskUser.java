/*
 * One user in a service desk search result.
 */
package briteno.model;

import java.util.List;

/**
 * Every component of this record is set through its constructor; withRoles is the only way shown
 * here to get a copy with different roles.
 */
public record ServiceDeskUser(String id, String uid, String eduId, String displayName, String email,
                              boolean blocked, List<String> mfaMethods, List<String> affiliations,
                              List<String> roles, String eduPersonPrincipalName) {

    /**
     * Returns a new record that copies every other component unchanged and replaces only roles,
     * since a record's components cannot be reassigned.
     */
    public ServiceDeskUser withRoles(List<String> roles) {
        return new ServiceDeskUser(id, uid, eduId, displayName, email, blocked, mfaMethods, affiliations, roles, eduPersonPrincipalName);
    }
}
