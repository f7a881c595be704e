package pl.valdevik.together;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.UUID;

/**
 * The app's stored session: its preferences and the web app's session cookie as the WebView keeps it.
 */
final class SessionStore {
    private SessionStore() {}
    static SharedPreferences prefs(Context c){return c.getSharedPreferences("valdevik",Context.MODE_PRIVATE);}
    /**
     * The cookies the WebView holds for the server, null when there are none.
     */
    static String cookie(Context c){String v=CookieManager.getInstance().getCookie(BuildConfig.SERVER);return v==null||v.isEmpty()?null:v;}
    static void clear(Context c){CookieManager m=CookieManager.getInstance();m.removeAllCookies(null);m.flush();prefs(c).edit().remove("active_user").commit();}
    /**
     * A random id made on first use and kept for the life of the installation.
     */
    static synchronized String installation(Context c){SharedPreferences p=prefs(c);String id=p.getString("installation",null);if(id==null){id=UUID.randomUUID().toString();p.edit().putString("installation",id).commit();}return id;}
}
