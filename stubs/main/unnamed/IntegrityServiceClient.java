// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

import android.content.Context;
import android.util.Log;

public final class IntegrityServiceClient {
    public final Context context;
    public final IntegrityConnection connection = new IntegrityConnection();
    public final Logger logger = new Logger();

    IntegrityServiceClient(Context context) {
        this.context = context;
    }

    public static final class Logger {
        public void info(String format, Object... arguments) {
            Log.i("IntegrityService", String.format(format, arguments));
        }
    }
}
