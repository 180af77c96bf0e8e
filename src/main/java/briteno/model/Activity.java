/*
 * One entry of a user's activity history, stored in the user document's activities.
 */
package briteno.model;

import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class Activity {

    private String userId;
    private ActivityEvent event;
    private Date dateTime;
    private Map<String, String> context;
}
