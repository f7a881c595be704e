package pl.valdevik.together;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The launcher screen: the web app in a WebView. The page reaches the native parts through this
 * activity's JavaScript interface "ValdeVik"; its calls arrive on a background thread.
 */
public class MainActivity extends Activity {
    private static final String FINE=Manifest.permission.ACCESS_FINE_LOCATION, BACKGROUND=Manifest.permission.ACCESS_BACKGROUND_LOCATION, NOTIFICATIONS=Manifest.permission.POST_NOTIFICATIONS;
    private WebView web; private AppUpdater updater; private Runnable waiting;
    @Override protected void onCreate(Bundle state){super.onCreate(state);web=new WebView(this);web.getSettings().setJavaScriptEnabled(true);web.setWebViewClient(new WebViewClient());web.addJavascriptInterface(this,"ValdeVik");setContentView(web);load(getIntent());updater=new AppUpdater(this);updater.check(false);}
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);load(intent);}
    @Override protected void onResume(){super.onResume();updater.resume();}
    /**
     * A route outside /app/ opens the web app's start page.
     */
    private void load(Intent intent){String route=intent.getStringExtra("route");web.loadUrl(BuildConfig.SERVER+(route!=null&&route.startsWith("/app/")?route:"/app/"));}
    void message(String text){runOnUiThread(()->Toast.makeText(this,text,Toast.LENGTH_LONG).show());}
    @JavascriptInterface public void signedIn(String user,boolean remember){SessionStore.prefs(this).edit().putString("active_user",user).putBoolean("remember",remember).apply();}
    @JavascriptInterface public void enablePush(String firebaseConfig){runOnUiThread(()->{SessionStore.prefs(this).edit().putBoolean("push_enabled",true).apply();if(Build.VERSION.SDK_INT>=33&&!granted(NOTIFICATIONS))requestPermissions(new String[]{NOTIFICATIONS},2);try{ValdeVikApplication.configureFirebase(this,new JSONObject(firebaseConfig));}catch(Exception ignored){}});}
    /**
     * A timed share of a lease that the page has opened on the server.
     */
    @JavascriptInterface public void shareLocation(String group,String session,long expires){runOnUiThread(()->withPermissions(false,()->startForegroundService(new Intent(this,LocationShareService.class).putExtra("group",group).putExtra("session",session).putExtra("expires",expires))));}
    @JavascriptInterface public void shareContinuously(String group){runOnUiThread(()->withPermissions(true,()->{SharedPreferences p=SessionStore.prefs(this);p.edit().putBoolean("location_auto",true).putBoolean("location_choice_"+p.getString("active_user",null),true).putString("location_group",group).commit();startForegroundService(new Intent(this,LocationShareService.class).putExtra("group",group).putExtra("continuous",true));}));}
    @JavascriptInterface public void stopLocation(){LocationShareService.stop(this,true);}
    @JavascriptInterface public boolean sharing(){return LocationShareService.running;}
    @JavascriptInterface public void checkUpdate(){updater.check(true);}
    private boolean granted(String permission){return checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED;}
    /**
     * Asks for fine location and, on API 33+, notifications first; background location, which
     * Android 11+ grants only on its own, after them. The share starts once nothing is missing.
     */
    private void withPermissions(boolean background,Runnable start){List<String> need=new ArrayList<>();for(String p:Build.VERSION.SDK_INT>=33?new String[]{FINE,NOTIFICATIONS}:new String[]{FINE})if(!granted(p))need.add(p);if(need.isEmpty()&&background&&Build.VERSION.SDK_INT>=29&&!granted(BACKGROUND))need.add(BACKGROUND);if(need.isEmpty()){start.run();return;}waiting=()->withPermissions(background,start);requestPermissions(need.toArray(new String[0]),1);}
    /**
     * Empty results mean the request was interrupted, which counts as a refusal.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){if(code!=1)return;Runnable next=waiting;waiting=null;if(results.length==0)return;for(int result:results)if(result!=PackageManager.PERMISSION_GRANTED)return;if(next!=null)next.run();}
}
