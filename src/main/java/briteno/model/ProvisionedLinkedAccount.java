/*
 * The names that a linked or external linked account provisions for a user.
 */
package briteno.model;

public interface ProvisionedLinkedAccount {

    String getGivenName();

    String getFamilyName();
}
