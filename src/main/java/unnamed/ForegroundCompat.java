/*
 * Static helpers that the tunnel service calls instead of calling these platform methods directly.
 * startForeground always uses notification id 1 with the system-exempted service type, and
 * configureVpnBuilder marks the builder as not metered.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

/** Calls that newer Android versions added, kept apart from the service's own code. */
public final class ForegroundCompat {
    /** SolveviaVpnService's NOTIFICATION_ID. */
    private static final int NOTIFICATION_ID = 1;

    private ForegroundCompat() {
    }

    /** Android 14 wants the foreground service type that the manifest declares. */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }

    /** From Android 10 the tunnel is metered only when its underlying network is. */
    public static void configureVpnBuilder(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
