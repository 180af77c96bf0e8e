/*
 * An account linked through an external party that verifies the user's identity.
 */
package briteno.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;

import org.springframework.util.StringUtils;

@Getter
public class ExternalLinkedAccount implements ProvisionedLinkedAccount {

    private String schacHomeOrganization;
    private List<String> affiliations = new ArrayList<>();
    private String givenName;
    private String familyName;
    private IdpScoping idpScoping;
    private Date dateOfBirth;

    /**
     * The names count as validated when an external party verified them and both are present.
     */
    public boolean areNamesValidated() {
        return idpScoping != null && StringUtils.hasText(givenName) && StringUtils.hasText(familyName);
    }
}
