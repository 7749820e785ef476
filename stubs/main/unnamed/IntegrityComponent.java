// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

import android.content.Context;

import java.util.function.Supplier;

public final class IntegrityComponent {
    private ClientHolder holder;
    public final Supplier<ClientHolder> clientHolderProvider;

    public IntegrityComponent(Context context) {
        clientHolderProvider = () -> {
            synchronized (this) {
                if (holder == null) {
                    holder = new ClientHolder(context);
                }
                return holder;
            }
        };
    }
}
