// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

/** The connection to the integrity service, with its own handler thread. */
public final class IntegrityConnection {
    private Handler handler;

    public synchronized Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("IntegrityService");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
