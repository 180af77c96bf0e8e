/*
 * The parts of a SAML authentication request that tell which service providers ask for a login.
 */
package briteno.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SamlAuthenticationRequest {

    private List<String> requesterEntityIds;
    private String requesterEntityId;
    private String issuer;
}
