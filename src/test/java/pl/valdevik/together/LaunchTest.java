package pl.valdevik.together;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void startMakesChannelsAndKeepsTheSessionOnlyWhenRemembered() throws Exception {
        assertEquals(Set.of("reminders_v1", "decisions_v1", "location_v1"), app.getSystemService(NotificationManager.class).getNotificationChannels().stream().map(NotificationChannel::getId).collect(Collectors.toSet()));
        Host.signIn(app, "ala");
        SessionStore.prefs(app).edit().putString("active_user", "ala").putBoolean("remember", true).commit();
        app.onCreate();
        assertNotNull(SessionStore.cookie(app));
        assertEquals("ala", SessionStore.prefs(app).getString("active_user", null));
        SessionStore.prefs(app).edit().putBoolean("remember", false).commit();
        app.onCreate();
        assertNull(SessionStore.cookie(app));
        assertNull(SessionStore.prefs(app).getString("active_user", null));
    }

    @Test public void launcherOpensTheWebApp() {
        assertEquals("https://app-server.example/app/", shadowOf(Host.web(Host.launch(app, null).get())).getLastLoadedUrl());
    }

    @Test public void notificationRouteOpensItsPageAndANewRouteReplacesIt() {
        Intent tap = shadowOf(NotificationActions.open(app, "/app/?page=map", 5)).getSavedIntent();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(BuildConfig.SERVER + "/app/?page=map", shadowOf(Host.web(screen.get())).getLastLoadedUrl());
        screen.newIntent(new Intent(app, MainActivity.class).putExtra("route", "/app/?page=calendar"));
        assertEquals(BuildConfig.SERVER + "/app/?page=calendar", shadowOf(Host.web(screen.get())).getLastLoadedUrl());
        screen.newIntent(new Intent(app, MainActivity.class).putExtra("route", "//elsewhere.example/app/"));
        assertEquals(BuildConfig.SERVER + "/app/", shadowOf(Host.web(screen.get())).getLastLoadedUrl());
    }
}
