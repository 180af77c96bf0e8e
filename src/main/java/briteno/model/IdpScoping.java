/*
 * The external parties that verify a user's identity, stored by name.
 */
package briteno.model;

public enum IdpScoping {
    idin, eherkenning, studielink, eidas
}
