/*
 * A service provider as Manage describes it, and as an eduID stores the services it was used for.
 */
package briteno.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ServiceProvider {

    private String entityId;
    private String name;
    private String nameNl;
    private String institutionGuid;
    private String coinInstitutionGuid;
    private Date createdAt;
    private Date lastLogin;
}
