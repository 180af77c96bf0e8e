/*
 * The filters of a service desk search; an empty list, a blank query or a null blocked flag
 * filters nothing.
 */
package briteno.model;

import java.util.List;

public record ServiceDeskUserFilter(String query, List<String> mfaMethods, List<String> affiliations,
                                    List<String> roles, Boolean blocked) {
}
