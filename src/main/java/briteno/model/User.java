/*
 * A user document of the identity service, with the accounts, eduIDs, second factors and
 * activities that the service desk reads.
 */
package briteno.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;

import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Document("users")
public class User {

    private String id;
    private String uid;
    private String eduPersonPrincipalName;
    private String email;
    private String givenName;
    private String familyName;
    private String chosenName;
    private String password;
    /**
     * Seconds since the epoch.
     */
    private Long created;
    private String schacHomeOrganization;
    private List<LinkedAccount> linkedAccounts = new ArrayList<>();
    private List<ExternalLinkedAccount> externalLinkedAccounts = new ArrayList<>();
    private List<EduID> eduIDS = new ArrayList<>();
    /**
     * hasSecondFactor tests only whether the keys "phone-verified" or "recovery-code" are present,
     * so a key mapped to null still counts as a second factor.
     */
    private Map<String, Object> surfSecureId = new HashMap<>();
    private List<Object> publicKeyCredentials = new ArrayList<>();
    private List<Activity> activities = new ArrayList<>();

    /**
     * The same test as the "app" filter of the service desk search.
     */
    public boolean hasSecondFactor() {
        return surfSecureId.containsKey("phone-verified") || surfSecureId.containsKey("recovery-code");
    }

    public List<Activity> allActivities() {
        // Returns the stored list itself rather than a copy, so a caller that changes it changes
        // this User's activities.
        return activities;
    }

    public String getDerivedGivenName() {
        // The first external account whose names are validated wins over the user's own givenName;
        // with no such account the result is givenName as stored, which may be null.
        return validatedAccount().map(ExternalLinkedAccount::getGivenName).orElse(givenName);
    }

    public String getDerivedFamilyName() {
        return validatedAccount().map(ExternalLinkedAccount::getFamilyName).orElse(familyName);
    }

    /**
     * Unlike the derived names, this ignores validation: it takes the first external account with
     * any date of birth, and returns null when none has one.
     */
    public Date getDerivedDateOfBirth() {
        return externalLinkedAccounts.stream()
                .map(ExternalLinkedAccount::getDateOfBirth)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * areNamesValidated requires an IdpScoping and text in both names, so the chosen account
     * always supplies both derived names; the given and family names never come one from the
     * account and one from the user.
     */
    private Optional<ExternalLinkedAccount> validatedAccount() {
        return externalLinkedAccounts.stream().filter(ExternalLinkedAccount::areNamesValidated).findFirst();
    }
}
