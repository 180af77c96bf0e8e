/*
 * The institution a service desk employee works for: its organization, the uids of users that hold
 * a role there, and its GUID, without which no block can be set or lifted.
 */
package briteno.repository;

import java.util.List;

import org.springframework.util.StringUtils;

public record ServiceDeskScope(String schacHomeOrganization, List<String> roleUids, String institutionGuid) {

    public boolean isValid() {
        return StringUtils.hasText(schacHomeOrganization);
    }

    public boolean canBlock() {
        return StringUtils.hasText(institutionGuid);
    }
}
