/*
 * Runs a foreground service that holds a server-side location-sharing lease for one group and
 * uploads device fixes against it. onStartCommand takes the group from the start intent, or from
 * preferences when a sticky restart brings a null intent (always continuous). It enters the
 * foreground, then either stores the timed lease and listens, or asks refreshLease to renew or
 * open a lease on the single network thread before listening. A one-minute main-thread check, a
 * network-availability callback and 410 upload replies feed back into refreshLease. The static
 * stop clears the stored lease, stops the service and can tell the server.
 */
package pl.valdevik.together;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LocationShareService extends Service implements LocationListener {
    /**
     * Set true only after startForeground succeeds and false in onDestroy; refreshLease's posted
     * step checks it before listening.
     */
    static volatile boolean running;
    /**
     * Bumped on each onStartCommand; refreshLease captures it and drops a reply if another start
     * happened while the request ran.
     */
    private long generation = 0;
    /**
     * True for a share with no end time; selects lease renewal instead of the expiry stop, and
     * START_STICKY.
     */
    private boolean continuous = false;
    /**
     * Keeps at most one renew or start request in flight; cleared in refreshLease's finally block.
     */
    private volatile boolean refreshing = false;
    /**
     * Turned false in onDestroy so network work finishing late neither posts a notification nor
     * applies a lease.
     */
    private volatile boolean alive = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * session and expires (epoch milliseconds) describe the current server lease and are written
     * from both the main and the network thread.
     */
    private volatile String group, session; private volatile long expires; private LocationManager manager;
    private ConnectivityManager connectivity; private ConnectivityManager.NetworkCallback connection;
    /**
     * The single-thread executor runs lease and upload requests one at a time in submission order;
     * it is shut down in onDestroy.
     */
    private long lastSent; private final ExecutorService network = Executors.newSingleThreadExecutor();

    /**
     * Without keepChoice, stop also clears the active user's stored choice.
     */
    static void stop(Context context, boolean remote) { stop(context, remote, false); }
    /**
     * With keepChoice true, the user's stored choice is kept, so only an ended session or
     * lost permission stops sharing, not the user.
     */
    static void stop(Context context, boolean remote, boolean keepChoice) {
        // Reads the lease values before the edit below removes them, so the DELETE body can still
        // carry the old session and revision.
        SharedPreferences p = SessionStore.prefs(context);
        String group = p.getString("location_group", null), session = p.getString("location_session", null), revision = p.getString("location_revision", null), user = p.getString("active_user", null);
        // Clearing location_auto makes a later sticky restart with a null intent stop at once
        // instead of resuming.
        SharedPreferences.Editor editor = p.edit().putBoolean("location_auto", false).remove("location_group").remove("location_expires").remove("location_session").remove("location_revision");
        if (user != null && !keepChoice) editor.putBoolean("location_choice_" + user, false);
        // commit writes synchronously, so the cleared keys are on disk before stopService runs.
        editor.commit();
        context.stopService(new Intent(context, LocationShareService.class));
        // The DELETE runs on its own thread and all errors are dropped, so the local stop never
        // waits on or depends on the server.
        if (remote && group != null) new Thread(() -> { try { JSONObject body=new JSONObject().put("device", SessionStore.installation(context)); if(session!=null) body.put("session", session); if(revision!=null) body.put("revision", revision); Api.call(context,"/api/locations/"+group,"DELETE", body); } catch (Exception ignored) {} }).start();
    }
    @Override public IBinder onBind(Intent i){return null;}
    /**
     * Either fine or coarse permission keeps the share alive; listen asks for GPS only with fine
     * permission.
     */
    private boolean permission(){return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED||checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;}
    /**
     * A null intent is a system restart of the sticky service and is accepted only while
     * location_auto is set. A missing group, no session cookie, no permission, or a continuous
     * share without location_auto stops it.
     */
    @Override public int onStartCommand(Intent intent, int f, int id){generation++; alive=true; SharedPreferences p=SessionStore.prefs(this); if(intent==null){ if(!p.getBoolean("location_auto",false)){stopSelf();return START_NOT_STICKY;} continuous=true; group=p.getString("location_group",null);} else { group=intent.getStringExtra("group"); continuous=intent.getBooleanExtra("continuous",false); session=intent.getStringExtra("session"); expires=intent.getLongExtra("expires",0);} if(group==null||SessionStore.cookie(this)==null||!permission()||(continuous&&!p.getBoolean("location_auto",false))){stopSelf();return START_NOT_STICKY;}
        // A timed share whose expiry has passed stops here; a missing expires extra defaults to 0,
        // so it always stops.
        if(!continuous && expires<=System.currentTimeMillis()){stopSelf();return START_NOT_STICKY;}
        Notification n=notification("Łączenie z Waszym domem…");
        // API 29+ must declare the location service type; if startForeground is refused the
        // service stops. The group is saved for later sticky restarts.
        try{ if(Build.VERSION.SDK_INT>=29) startForeground(900,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION); else startForeground(900,n);}catch(SecurityException e){stopSelf();return START_NOT_STICKY;} running=true; p.edit().putString("location_group",group).apply();
        // A continuous start drops any session, so refreshLease raises its own 410 and opens a
        // fresh lease; a timed share already has its lease and starts listening.
        if(continuous){ session=null; expires=0; refreshLease(); } else { rememberLease(); listen(); }
        // Retry the lease as soon as the network comes back
        if(connection==null){ connectivity=getSystemService(ConnectivityManager.class); connection=new ConnectivityManager.NetworkCallback(){@Override public void onAvailable(Network n){handler.post(()->{if(continuous)refreshLease();});}}; try{connectivity.registerDefaultNetworkCallback(connection);}catch(Exception ignored){}}
        // Once a minute: stop on lost session or permission, renew continuous leases close to expiry, end timed shares
        handler.removeCallbacksAndMessages(null); handler.postDelayed(new Runnable(){public void run(){if(SessionStore.cookie(LocationShareService.this)==null||!permission()){stop(LocationShareService.this,true,true);return;} if(continuous){if(expires-System.currentTimeMillis()<20*60*1000) refreshLease();} else if(System.currentTimeMillis()>=expires){stop(LocationShareService.this,true);return;} handler.postDelayed(this,60000);}},60000); return continuous?START_STICKY:START_NOT_STICKY;}
    /**
     * Uses id 900, the same as startForeground, so notifyState replaces the foreground
     * notification. Its stop action broadcasts STOP_LOCATION to NotificationActions with request
     * code 901.
     */
    private Notification notification(String text){Intent stop=new Intent(this,NotificationActions.class).setAction("STOP_LOCATION");return new NotificationCompat.Builder(this,NotificationActions.LOCATION).setSmallIcon(R.drawable.ic_notification).setContentTitle("ValdeVik · lokalizacja w tle").setContentText(text).setOngoing(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setContentIntent(NotificationActions.open(this,"/app/?page=map",900)).addAction(0,"Zatrzymaj",PendingIntent.getBroadcast(this,901,stop,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT)).build();}
    /**
     * Called from the network thread too; after onDestroy it does nothing, so the notification is
     * not brought back.
     */
    private void notifyState(String text){ if(!alive)return; getSystemService(NotificationManager.class).notify(900,notification(text)); }
    /**
     * Persists the lease so stop can name the session in its DELETE request.
     */
    private void rememberLease(){SessionStore.prefs(this).edit().putString("location_session",session).putLong("location_expires",expires).apply();}
    /**
     * Renews the lease, or opens a new one on a 410, on the network thread, then starts listening
     * on the main thread.
     */
    private void refreshLease(){
        // After onDestroy the executor is shut down and would reject new work, so the call returns
        // early.
        if(refreshing||network.isShutdown())return;
        refreshing=true;
        // Snapshots group and generation so a reply for a replaced or stopped share can be
        // recognised afterwards.
        final String activeGroup=group;
        final long activeGeneration=generation;
        network.execute(()->{
            try {
                // opened stays null after a successful renew and holds the new session id only
                // when a lease was started.
                JSONObject response; String opened=null;
                // Renew the current lease; if it has expired, start a new one
                try{if(session==null)throw new Api.Failure(410,"lease_expired","Sesja wygasła");response=Api.call(this,"/api/locations/"+activeGroup+"/renew","POST",new JSONObject().put("device",SessionStore.installation(this)).put("session",session)).json;}catch(Api.Failure renewFailure){if(renewFailure.status!=410)throw renewFailure;response=Api.call(this,"/api/locations/"+activeGroup+"/start","POST",new JSONObject().put("device",SessionStore.installation(this)).put("continuous",true)).json;opened=response.getString("session");}
                // Ignore results that belong to a stopped or restarted share
                if(!alive||activeGeneration!=generation||!activeGroup.equals(group))return;
                // A renewal keeps the session and moves only expires; both are written back to
                // preferences.
                if(opened!=null)session=opened; expires=response.getLong("expires"); rememberLease();
                // listen must run on the main thread and registers only once, so repeated renewals
                // do not add listeners.
                handler.post(()->{if(!running)return;listen();notifyState("Udostępniasz do wyłączenia. Przycisk Zatrzymaj kończy udostępnianie.");});
            } catch(Api.Failure e){
                // 401 or 403 clears location_auto and stops on the main thread; any other failure
                // only changes the text, and the next minute tick or network callback retries.
                if(e.status==401||e.status==403)handler.post(()->{SessionStore.prefs(this).edit().putBoolean("location_auto",false).apply();stopSelf();});
                else notifyState("Brak połączenia. Ostatnia pozycja nie jest aktualizowana.");
            } catch(Exception ignored){
                notifyState("Brak połączenia. Wznowimy po odzyskaniu internetu.");
            } finally {
                // Reset in every outcome, including the early return, so a later refresh is not
                // blocked.
                refreshing=false;
            }
        });
    }
    /**
     * Registers once, while manager is null: GPS needs fine permission and an enabled provider,
     * and the network provider needs only to be enabled. Both use 30 s and 20 m and deliver on the
     * main looper. A SecurityException stops sharing but keeps the user's choice.
     */
    private void listen(){if(manager==null){manager=getSystemService(LocationManager.class);try{if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED && manager.isProviderEnabled(LocationManager.GPS_PROVIDER))manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,30000,20,this,Looper.getMainLooper());if(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,30000,20,this,Looper.getMainLooper());}catch(SecurityException e){stop(this,true,true);}}}
    // Sends at most every 30 s and skips fixes older than 2 minutes
    @Override public void onLocationChanged(Location l){if(session==null||System.currentTimeMillis()-lastSent<30000||SystemClock.elapsedRealtimeNanos()-l.getElapsedRealtimeNanos()>120000000000L||(!continuous&&System.currentTimeMillis()>=expires))return;lastSent=System.currentTimeMillis();String targetGroup=group;String token=session;
        // Uses the group and session captured with the fix and sends accuracy 1000 when the fix
        // has none. 401 or 403 stops sharing; a 410 on a continuous share triggers refreshLease on
        // the main thread.
        network.execute(()->{try{Api.call(this,"/api/locations/"+targetGroup,"PUT",new JSONObject().put("session",token).put("latitude",l.getLatitude()).put("longitude",l.getLongitude()).put("accuracy",l.hasAccuracy()?l.getAccuracy():1000));notifyState("Ostatni odczyt: "+DateFormat.getTimeFormat(this).format(new Date())+" · Zatrzymaj w dowolnej chwili");}catch(Api.Failure f){if(f.status==401||f.status==403)handler.post(()->{SessionStore.prefs(this).edit().putBoolean("location_auto",false).apply();stopSelf();});else if(f.status==410 && continuous)handler.post(this::refreshLease);}catch(Exception ignored){}});}
    /**
     * Enabling a provider drops all registrations and resets manager so listen registers again and
     * includes the newly enabled provider.
     */
    @Override public void onStatusChanged(String p,int s,Bundle b){} @Override public void onProviderEnabled(String p){if(manager!=null){try{manager.removeUpdates(this);}catch(Exception ignored){}manager=null;listen();}} @Override public void onProviderDisabled(String p){notifyState("Sprawdź lokalizację GPS w ustawieniach telefonu.");}
    /**
     * alive is cleared first so network work still running does not repost the notification;
     * shutdownNow then drops queued requests.
     */
    @Override public void onDestroy(){alive=false;running=false;if(manager!=null)try{manager.removeUpdates(this);}catch(Exception ignored){}if(connectivity!=null&&connection!=null)try{connectivity.unregisterNetworkCallback(connection);}catch(Exception ignored){}handler.removeCallbacksAndMessages(null);network.shutdownNow();super.onDestroy();}
}
