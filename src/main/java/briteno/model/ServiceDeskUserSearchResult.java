/*
 * One page of a service desk search, with the total number of matches.
 */
package briteno.model;

import java.util.List;

public record ServiceDeskUserSearchResult(List<ServiceDeskUser> users, long total, int page, int pageSize) {
}
