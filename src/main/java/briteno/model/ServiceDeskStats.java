/*
 * An institution's users: those without a registration date, and those added per month since.
 */
package briteno.model;

import java.util.List;

public record ServiceDeskStats(String since, long baseTotal, List<Long> addedPerThreeMonths) {
}
