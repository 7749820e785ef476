// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

import android.content.pm.Signature;

/** Checks the Play Store's signature; this stand-in trusts none. */
public final class PlayStoreCheck {
    public static final CheckState STATE = new CheckState();

    private PlayStoreCheck() {
    }

    public static boolean hasTrustedSignatures(Signature[] signatures) {
        return false;
    }
}
