/*
 * An account at an institution's identity provider that the user linked.
 */
package briteno.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class LinkedAccount implements ProvisionedLinkedAccount {

    private String schacHomeOrganization;
    private List<String> eduPersonAffiliations = new ArrayList<>();
    private String givenName;
    private String familyName;
}
