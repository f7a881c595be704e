package pl.valdevik.together;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = SessionStore.prefs(app);
    private MainActivity screen, page;

    @Before public void signInOnTheMapPage() throws Exception {
        Host.signIn(app, "ala");
        screen = Host.launch(app, "/app/?page=map").get();
        page = Host.page(screen);
        page.signedIn("ala", true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void grant() { shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION, POST_NOTIFICATIONS); }

    /** The user allows what the screen asked for, all of it and nothing else; Android hands back the answer. */
    private void allow(String... permissions) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertArrayEquals(permissions, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(permissions);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[permissions.length]));
    }

    /** Android starts the service from the intent the app asked it to start. */
    private ServiceController<LocationShareService> started() { return Robolectric.buildService(LocationShareService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1); }

    /** A timed lease as the page opens it on the server. */
    private JSONObject lease(double minutes) throws Exception { return Api.call(app, "/api/locations/home/start", "POST", new JSONObject().put("device", "page").put("minutes", minutes)).json; }

    /** What the map page reads. */
    private JSONArray positions() throws Exception { return Api.call(app, "/api/locations/home", "GET", null).json.getJSONArray("positions"); }

    private void fix(double latitude, long ageSeconds) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude); fix.setLongitude(21.01); fix.setAccuracy(8); fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageSeconds * 1_000_000_000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    @Test public void timedShareUploadsFixesAndEndsItselfAtExpiry() throws Exception {
        grant();
        JSONObject lease = lease(0.1);
        page.shareLocation("home", lease.getString("session"), lease.getLong("expires"));
        LocationShareService service = started().get();
        assertEquals(900, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(page.sharing());
        fix(52.23, 0);
        Host.await(() -> positions().length() == 1);
        Thread.sleep(Math.max(0, lease.getLong("expires") - System.currentTimeMillis() + 10));
        Host.await(Duration.ofMinutes(1), () -> Host.server().leases.get(lease.getString("session")).ended);
        assertNull(prefs.getString("location_group", null));
        assertEquals(LocationShareService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void continuousShareAsksPermissionsThenKeepsItsLeaseUntilTheSessionEnds() throws Exception {
        page.shareContinuously("home");
        allow(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        assertNull(shadowOf(app).peekNextStartedService());
        allow(ACCESS_BACKGROUND_LOCATION);
        assertTrue(prefs.getBoolean("location_auto", false) && prefs.getBoolean("location_choice_ala", false));
        LocationShareService service = started().get();
        Host.await(() -> prefs.getString("location_session", null) != null);
        String first = prefs.getString("location_session", null);
        long expires = prefs.getLong("location_expires", 0);
        Thread.sleep(5);
        Host.await(Duration.ofMinutes(1), () -> prefs.getLong("location_expires", 0) > expires);
        assertEquals(first, prefs.getString("location_session", null));
        Api.call(app, "/api/locations/home", "DELETE", new JSONObject().put("device", SessionStore.installation(app)).put("session", first));
        Host.await(Duration.ofMinutes(1), () -> !first.equals(prefs.getString("location_session", first)));
        CookieManager.getInstance().setCookie(BuildConfig.SERVER, "valdevik_session=signed-out-elsewhere");
        Host.await(Duration.ofMinutes(1), () -> shadowOf(service).isStoppedBySelf());
        assertFalse(prefs.getBoolean("location_auto", true));
    }

    @Test public void timedRestartWhileAContinuousLeaseIsOpeningUploadsUnderTheTimedLease() throws Exception {
        grant();
        JSONObject lease = lease(5);
        page.shareContinuously("home");
        ServiceController<LocationShareService> service = started();
        page.shareLocation("home", lease.getString("session"), lease.getLong("expires"));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Host.await(() -> Host.server().leases.values().stream().anyMatch(l -> l.continuous && l.device.equals(SessionStore.installation(app))));
        Host.settle();
        fix(52.23, 0);
        Host.await(() -> Host.server().leases.get(lease.getString("session")).position != null);
    }

    @Test public void stopFromTheNotificationEndsTheLease() throws Exception {
        grant();
        page.shareContinuously("home");
        LocationShareService service = started().get();
        Host.await(() -> prefs.getString("location_session", null) != null);
        String session = prefs.getString("location_session", null);
        Notification.Action stop = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals("Zatrzymaj", stop.title.toString());
        stop.actionIntent.send();
        Host.await(() -> Host.server().leases.get(session).ended);
        assertEquals(LocationShareService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("location_auto", true) || prefs.getBoolean("location_choice_ala", true));
    }

    @Test public void bootRestartsAContinuousShareOnlyWhenEveryConditionHolds() {
        grant();
        prefs.edit().putBoolean("location_auto", true).putBoolean("location_choice_ala", true).putString("location_group", "home").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle(Duration.ZERO);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("home", restart.getStringExtra("group"));
        assertTrue(restart.getBooleanExtra("continuous", false));
        prefs.edit().remove("location_choice_ala").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle(Duration.ZERO);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void timedStartWithAPastOrMissingExpiryIsRefused() {
        grant();
        Intent timed = new Intent(app, LocationShareService.class).putExtra("group", "home").putExtra("session", "s");
        for (Intent start : new Intent[]{new Intent(timed).putExtra("expires", System.currentTimeMillis() - 1000), timed}) {
            LocationShareService service = Robolectric.buildService(LocationShareService.class, start).create().startCommand(0, 1).get();
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
        }
    }

    @Test public void staleFixesAndFixesWithin30SecondsOfAnUploadAreNotSent() throws Exception {
        grant();
        JSONObject lease = lease(5);
        page.shareLocation("home", lease.getString("session"), lease.getLong("expires"));
        started();
        fix(49.0, 180);
        fix(52.23, 0);
        Host.await(() -> positions().length() == 1 && positions().getJSONObject(0).getDouble("latitude") == 52.23);
        Host.await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(900).extras.getString(Notification.EXTRA_TEXT).startsWith("Ostatni odczyt"));
        Host.idle(Duration.ofSeconds(31));
        fix(50.06, 0);
        Host.settle();
        assertEquals(52.23, positions().getJSONObject(0).getDouble("latitude"), 0);
    }
}
