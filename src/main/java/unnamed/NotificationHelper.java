/*
 * Keeps a single notification channel with id "tunnel" and low importance, and builds
 * notifications and foreground-service starts against that id. prepareChannel must run before
 * createChannel, which returns null until then. Both are synchronized on the class, so concurrent
 * callers share one channel object.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/** The notification channel calls that Android 8 added, kept apart from the service's own code. */
public final class NotificationHelper {
    private static final String CHANNEL = "tunnel";
    private static NotificationChannel channel;

    private NotificationHelper() {
    }

    /** Builds the "tunnel" channel once; createChannel hands it out. */
    public static synchronized void prepareChannel() {
        if (channel == null) {
            channel = new NotificationChannel(CHANNEL, "Туннель", NotificationManager.IMPORTANCE_LOW);
        }
    }

    public static synchronized NotificationChannel createChannel() {
        return channel;
    }

    /**
     * Changes only the channel object passed in.
     */
    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static Notification.Builder newBuilder(Context context) {
        // Uses the same "tunnel" id as the channel, so notifications built here post to it.
        return new Notification.Builder(context, CHANNEL);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
