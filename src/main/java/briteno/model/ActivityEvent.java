/*
 * The kinds of activity shown in a user's history.
 */
package briteno.model;

public enum ActivityEvent {
    MFA_RESET, BLOCKED_ACCOUNT, DEBLOCKED_ACCOUNT, SERVICE_FIRST_LOGIN, SERVICE_LAST_LOGIN
}
