/*
 * Creates the app's three notification channels, builds reminder and decision notifications, and
 * handles their broadcast actions. show posts only with a session cookie, push enabled and, on API
 * 33+, notification permission. A reminder's snooze action returns as SNOOZE, which cancels the
 * notification and sets an alarm that returns as REMIND_AGAIN and calls show again. STOP_LOCATION
 * ends location sharing through LocationShareService.stop with the server told.
 */
package pl.valdevik.together;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationActions extends BroadcastReceiver {
    /**
     * Channel ids used by show and by the location service's notification.
     */
    static final String REMINDERS="reminders_v1", DECISIONS="decisions_v1", LOCATION="location_v1";
    /**
     * The location channel is low importance with no sound, so the ongoing notification's frequent
     * text updates stay quiet.
     */
    static void channels(Context c){NotificationManager m=c.getSystemService(NotificationManager.class);m.createNotificationChannel(new NotificationChannel(REMINDERS,"Przypomnienia",NotificationManager.IMPORTANCE_DEFAULT));m.createNotificationChannel(new NotificationChannel(DECISIONS,"Wspólne decyzje",NotificationManager.IMPORTANCE_DEFAULT));NotificationChannel low=new NotificationChannel(LOCATION,"Udostępnianie lokalizacji",NotificationManager.IMPORTANCE_LOW);low.setSound(null,null);m.createNotificationChannel(low);}
    /**
     * The notification id is the request code and FLAG_UPDATE_CURRENT is set, so a later call with
     * the same id replaces the route extra in the shared PendingIntent.
     */
    static PendingIntent open(Context c,String route,int id){return PendingIntent.getActivity(c,id,new Intent(c,MainActivity.class).putExtra("route",route).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
    /**
     * Any kind other than "reminder" uses the decisions channel and gets no snooze action; posting
     * under id replaces an earlier notification with that id.
     */
    static void show(Context c,String kind,String route,int id){if(SessionStore.cookie(c)==null||!SessionStore.prefs(c).getBoolean("push_enabled",false)||(Build.VERSION.SDK_INT>=33&&c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED))return;boolean reminder=kind.equals("reminder");Intent snooze=new Intent(c,NotificationActions.class).setAction("SNOOZE").putExtra("kind",kind).putExtra("route",route).putExtra("id",id);NotificationCompat.Builder b=new NotificationCompat.Builder(c,reminder?REMINDERS:DECISIONS).setSmallIcon(R.drawable.ic_notification).setContentTitle("ValdeVik Together").setContentText(reminder?"Czeka na Ciebie przypomnienie.":"Czeka propozycja do wspólnego zatwierdzenia.").setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setAutoCancel(true).setContentIntent(open(c,route,id)).addAction(0,"Otwórz",open(c,route,id));if(reminder)b.addAction(0,"Za 10 minut",PendingIntent.getBroadcast(c,id,snooze,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));c.getSystemService(NotificationManager.class).notify(id,b.build());}
    /**
     * A missing id defaults to 100. The alarm fires 10×60×1000 = 600000 ms later, even in idle,
     * and REMIND_AGAIN with no kind is shown as a reminder.
     */
    @Override public void onReceive(Context c,Intent i){String a=i.getAction();if("STOP_LOCATION".equals(a)){LocationShareService.stop(c,true);return;}int id=i.getIntExtra("id",100);String kind=i.getStringExtra("kind"),route=i.getStringExtra("route");if("SNOOZE".equals(a)){c.getSystemService(NotificationManager.class).cancel(id);Intent again=new Intent(c,NotificationActions.class).setAction("REMIND_AGAIN").putExtra("id",id).putExtra("kind",kind).putExtra("route",route);c.getSystemService(AlarmManager.class).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+10*60*1000,PendingIntent.getBroadcast(c,id,again,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));}else if("REMIND_AGAIN".equals(a))show(c,kind==null?"reminder":kind,route,id);}
}
