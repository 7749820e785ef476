// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainExecutors {
    /** Runs each task on the main looper. */
    public static final Executor MAIN_THREAD = task -> new Handler(Looper.getMainLooper()).post(task);

    private MainExecutors() {
    }
}
