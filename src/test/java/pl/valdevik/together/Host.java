package pl.valdevik.together;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.ValdeVikServer;

/**
 * What a run needs beside the app: the stand-in server (started once per JVM), the launcher, a
 * sign-in as the web page makes it, and waits for the app's background work.
 */
final class Host {
    private static ValdeVikServer server;

    static synchronized ValdeVikServer server() throws Exception {
        if (server == null) server = ValdeVikServer.start(System.getProperty("stub.keystore"));
        return server;
    }

    /** Starts MainActivity from the launcher's intent, with the route extra when it is given. */
    static ActivityController<MainActivity> launch(Context context, String route) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (route != null) intent.putExtra("route", route);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView web(Activity activity) { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    /** The page's JavaScript interface, as the WebView hands it to the page. */
    static MainActivity page(Activity activity) { return (MainActivity) shadowOf(web(activity)).getJavascriptInterface("ValdeVik"); }

    /** Signs in with the stand-in as the page does; the WebView keeps the cookie. */
    static void signIn(Context context, String user) throws Exception {
        server();
        CookieManager.getInstance().setCookie(BuildConfig.SERVER, Api.call(context, "/api/session", "POST", new JSONObject().put("user", user)).cookie);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(Callable<Boolean> done) throws Exception { await(Duration.ZERO, done); }

    /** The same, moving the looper's clock on by step each time, so that timers such as the minute check fire. */
    static void await(Duration step, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) { idle(step); if (done.call()) return; Thread.sleep(20); }
        fail("timed out");
    }

    /** Runs the main looper for a while, so that background work that should not happen has its chance. */
    static void settle() throws InterruptedException { for (int i = 0; i < 15; i++) { idle(Duration.ZERO); Thread.sleep(20); } }

    static void idle(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }
}
