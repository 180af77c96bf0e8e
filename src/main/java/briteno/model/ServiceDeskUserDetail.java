/*
 * Everything the service desk shows of one user in its scope.
 */
package briteno.model;

import java.util.Date;
import java.util.List;

/**
 * blocked tells whether the scope's institution has an active block on the user, while
 * blockHistory also keeps lifted blocks, so a detail can show blocked false with a non-empty
 * history, as after an unblock.
 */
public record ServiceDeskUserDetail(String id, String uid, String eduPersonPrincipalName, String email,
                                    String givenName, String familyName, String chosenName, Date dateOfBirth,
                                    boolean namesVerified, boolean blocked, List<AccountBlock> blockHistory,
                                    List<String> mfaMethods, List<String> affiliations, List<String> verifiedBy,
                                    List<Activity> activities, String institutionGivenName,
                                    String institutionFamilyName) {
}
