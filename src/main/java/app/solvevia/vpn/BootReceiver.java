/*
 * Restarts the saved VPN configuration when the device finishes booting or this app is updated,
 * but only if the stored preferences flutter.autostart and flutter.wasRunning are both true.
 */
package app.solvevia.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Objects;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), "android.intent.action.BOOT_COMPLETED") || Objects.equals(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            // Both flags default to false, so a missing key leaves the tunnel stopped.
            if (sharedPreferences.getBoolean("flutter.autostart", false) && sharedPreferences.getBoolean("flutter.wasRunning", false)) {
                SolveviaVpnService.Companion.startSaved(context);
            }
        }
    }
}
