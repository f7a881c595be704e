/*
 * Sets up process-wide state at start: notification channels, a session wipe unless "remember" is
 * set, and Firebase restored from its stored configuration.
 */
package pl.valdevik.together;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;

public class ValdeVikApplication extends Application {
    @Override public void onCreate(){super.onCreate();NotificationActions.channels(this);if(!SessionStore.prefs(this).getBoolean("remember",false))SessionStore.clear(this);try{String s=SessionStore.prefs(this).getString("firebase",null);if(s!=null)configureFirebase(this,new JSONObject(s));}catch(Exception ignored){}}
    /**
     * Returns false when the config is not enabled. It initialises Firebase only if no app exists
     * yet, and synchronized keeps concurrent calls from both initialising. It stores the config so
     * the next onCreate replays it.
     */
    static synchronized boolean configureFirebase(Context c,JSONObject f){if(!f.optBoolean("enabled"))return false;if(FirebaseApp.getApps(c).isEmpty())FirebaseApp.initializeApp(c,new FirebaseOptions.Builder().setApplicationId(f.optString("appId")).setApiKey(f.optString("apiKey")).setGcmSenderId(f.optString("senderId")).setProjectId(f.optString("projectId")).build());SessionStore.prefs(c).edit().putString("firebase",f.toString()).apply();return true;}
}
