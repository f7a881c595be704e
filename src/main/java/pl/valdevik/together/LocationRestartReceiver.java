/*
 * Restarts continuous location sharing after the device boots or the app is replaced. It runs only
 * when the user had turned it on, with the group, account and session read from SessionStore
 * preferences. Nothing starts if a required value or permission is missing.
 */
package pl.valdevik.together;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public class LocationRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        SharedPreferences preferences = SessionStore.prefs(context);
        String group = preferences.getString("location_group", null);
        String account = preferences.getString("active_user", null);
        // Every value must be present. For example, with active_user "a", location_choice_a must
        // be true, and location_group and the session cookie must both exist.
        if (!preferences.getBoolean("location_auto", false) || account == null || !preferences.getBoolean("location_choice_" + account, false) || group == null || SessionStore.cookie(context) == null) return;
        // Checks background location on API 29 and later, notifications on API 33 and later, and
        // then either fine or coarse location.
        if (Build.VERSION.SDK_INT >= 29 && context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        // A failure to start the foreground service is swallowed, so the broadcast ends quietly
        // without sharing.
        try { context.startForegroundService(new Intent(context, LocationShareService.class).putExtra("group", group).putExtra("continuous", true)); }
        catch (Exception ignored) {}
    }
}
