/*
 * A pseudonymous identifier of a user, tied to an institution directly or through its services.
 */
package briteno.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;

@Getter
public class EduID {

    private String value;
    private String serviceInstutionGuid;
    private List<ServiceProvider> services = new ArrayList<>();
    private Date createdAt;
}
