// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

import android.content.Context;

public final class ClientHolder {
    public final IntegrityServiceClient client;

    ClientHolder(Context context) {
        client = new IntegrityServiceClient(context);
    }
}
