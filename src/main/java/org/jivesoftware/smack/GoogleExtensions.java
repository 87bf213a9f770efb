package org.jivesoftware.smack;

/**
 * Which Google extensions of XMPP this library speaks.
 */
public class GoogleExtensions {
    /** Roster items carry the blocked/hidden/pinned, rejected and quick-contact attributes. */
    public static boolean getSupportExtendedContactAttribute() {
        return true;
    }
}
