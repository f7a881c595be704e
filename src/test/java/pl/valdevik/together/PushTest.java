package pl.valdevik.together;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String CONFIG = "{\"enabled\":true,\"appId\":\"1:845124:android:0c7a1e\",\"apiKey\":\"AIzaSyValdeVikTogetherTestKey0000000000\",\"senderId\":\"845124\",\"projectId\":\"valdevik-together\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = SessionStore.prefs(app);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private ValdeVikMessagingService messaging;

    @Before public void signIn() throws Exception {
        FirebaseApp.clearInstancesForTest();
        Host.signIn(app, "ala");
        messaging = Robolectric.buildService(ValdeVikMessagingService.class).create().get();
    }

    /** Firebase's servers hand the app a message; here the run does. */
    private Notification receive(String kind, String tag) {
        messaging.onMessageReceived(new RemoteMessage.Builder("845124@fcm.googleapis.com").setMessageId("m-" + tag).addData("kind", kind).addData("url", "/app/?page=" + kind).addData("tag", tag).build());
        return shadowOf(notifications).getNotification(tag.hashCode());
    }

    @Test public void enablePushConfiguresFirebaseAndNewTokensAreRegisteredWhileSignedInWithPushOn() throws Exception {
        MainActivity page = Host.page(Host.launch(app, null).get());
        page.signedIn("ala", true);
        page.enablePush(CONFIG);
        assertEquals("1:845124:android:0c7a1e", FirebaseApp.getInstance().getOptions().getApplicationId());
        FirebaseApp.clearInstancesForTest();
        app.onCreate();
        assertEquals("845124", FirebaseApp.getInstance().getOptions().getGcmSenderId());
        String installation = SessionStore.installation(app);
        messaging.onNewToken("token-1");
        Host.await(() -> Host.server().devices.containsKey(installation) && Host.server().devices.get(installation).getString("token").equals("token-1"));
        prefs.edit().putBoolean("push_enabled", false).commit();
        messaging.onNewToken("token-2");
        prefs.edit().putBoolean("push_enabled", true).commit();
        SessionStore.clear(app);
        messaging.onNewToken("token-3");
        Host.settle();
        assertEquals("token-1", Host.server().devices.get(installation).getString("token"));
    }

    @Test public void disabledConfigIsNeitherAppliedNorStored() {
        Host.page(Host.launch(app, null).get()).enablePush(CONFIG.replace("\"enabled\":true", "\"enabled\":false"));
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        assertNull(prefs.getString("firebase", null));
    }

    @Test public void reminderOpensItsRouteAndSnoozeBringsItBackTenMinutesLater() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        prefs.edit().putBoolean("push_enabled", true).commit();
        Notification reminder = receive("reminder", "r-7");
        assertEquals(NotificationActions.REMINDERS, reminder.getChannelId());
        assertEquals("Otwórz", reminder.actions[0].title.toString());
        assertEquals("Za 10 minut", reminder.actions[1].title.toString());
        reminder.contentIntent.send();
        Host.idle(Duration.ZERO);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("/app/?page=reminder", opened.getStringExtra("route"));
        reminder.actions[1].actionIntent.send();
        Host.idle(Duration.ZERO);
        assertNull(shadowOf(notifications).getNotification("r-7".hashCode()));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm again = alarms.peekNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 600_000, again.getTriggerAtMs(), 5_000);
        alarms.fireAlarm(again);
        Host.idle(Duration.ZERO);
        assertEquals(NotificationActions.REMINDERS, shadowOf(notifications).getNotification("r-7".hashCode()).getChannelId());
    }

    @Test public void decisionHasNoSnoozeAndNothingShowsWithPushOffOrSignedOut() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        prefs.edit().putBoolean("push_enabled", true).commit();
        Notification decision = receive("decision", "d-1");
        assertEquals(NotificationActions.DECISIONS, decision.getChannelId());
        assertEquals(1, decision.actions.length);
        prefs.edit().putBoolean("push_enabled", false).commit();
        assertNull(receive("reminder", "d-2"));
        prefs.edit().putBoolean("push_enabled", true).commit();
        SessionStore.clear(app);
        assertNull(receive("reminder", "d-3"));
    }
}
