package pl.valdevik.together;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class ValdeVikMessagingService extends FirebaseMessagingService {
    /**
     * A new token is sent only while signed in with push enabled.
     */
    @Override public void onNewToken(String token){if(SessionStore.cookie(this)!=null&&SessionStore.prefs(this).getBoolean("push_enabled",false))register(this,token);}
    /**
     * Runs on its own thread; a failed registration is dropped and not retried.
     */
    static void register(Context c,String token){new Thread(()->{try{Api.call(c,"/api/android/devices","POST",new JSONObject().put("installation",SessionStore.installation(c)).put("token",token).put("consent",true));}catch(Exception ignored){}}).start();}
    /**
     * The notification id is the hash of the tag, otherwise the message id, otherwise "valdevik", so
     * messages with the same tag replace each other.
     */
    @Override public void onMessageReceived(RemoteMessage m){String kind=m.getData().getOrDefault("kind","reminder"),url=m.getData().getOrDefault("url","/app/");NotificationActions.show(this,kind,url,m.getData().getOrDefault("tag",m.getMessageId()==null?"valdevik":m.getMessageId()).hashCode());}
}
