package pl.valdevik.together;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README), not a test: Robolectric hosts the app, the stand-in server runs, and
 * MainActivity starts as the launcher starts it, with -Droute=... as its route. It prints what the
 * screen shows: the address loaded, then any toast or dialog of the first seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.server();
        MainActivity screen = Host.launch(app, System.getProperty("route")).get();
        System.out.println("Adres: " + shadowOf(Host.web(screen)).getLastLoadedUrl());
        Thread.sleep(2000);
        Host.idle(java.time.Duration.ZERO);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Komunikat: " + ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) System.out.println("Okno: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
    }
}
