/*
 * Tests the app's update flow under Robolectric, from the offer dialog to the installer. Setup
 * writes the update file, publishes it with versionCode 14, and gives the installed app and the
 * file at the download path the same signer and the same versionCode 14. It then launches
 * MainActivity, with the last check time set to now. The tests cover: the hand-off to the
 * installer, the detour through the install-permission settings, the rejection of a file whose
 * bytes or signer changed after the offer, and the interval between automatic checks.
 */
package pl.valdevik.together;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Holds only the short text written by write; package name, version and signer come from
     * setPackageArchiveInfo.
     */
    private static final Path APK = Path.of("target/stub/valdevik-0.13.0.apk").toAbsolutePath();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    /**
     * The tests expect the saved update here: its bytes must match APK, and it must be gone after
     * a rejected file.
     */
    private final File download = new File(app.getCacheDir(), "updates/valdevik-update.apk");
    private ActivityController<MainActivity> screen;

    /** 0.13.0 is published; Android knows the installed app's signer and, as it would read them, the downloaded file's package, version and signer. */
    @Before public void publishAndLaunch() throws Exception {
        write("ValdeVik Together 0.13.0");
        Host.server().publish(APK, 14, "0.13.0");
        // The installed app's signer; the archive info registered next uses the same value, so a
        // matching file passes the signer check.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy("a1b2c3");
        packages.setPackageArchiveInfo(download.getPath(), archive("a1b2c3"));
        // A check time of now stops the launch from starting an automatic check, so each test
        // triggers the check itself through checkUpdate.
        SessionStore.prefs(app).edit().putLong("last_update_check", System.currentTimeMillis()).commit();
        screen = Host.launch(app, null);
    }

    /**
     * Clears the published update so the next test starts from none.
     */
    @After public void unpublish() throws Exception { Host.server().publish(null, 0, null); }

    private static SigningInfo signedBy(String certificate) { SigningInfo signing = new SigningInfo(); shadowOf(signing).setSignatures(new Signature[]{new Signature(certificate)}); return signing; }

    /**
     * versionCode 14 equals the published code, so only the signer varies between calls.
     */
    private PackageInfo archive(String certificate) { PackageInfo info = new PackageInfo(); info.packageName = app.getPackageName(); info.setLongVersionCode(14); info.signingInfo = signedBy(certificate); return info; }

    private AlertDialog dialog(String title) throws Exception {
        // Matching on the title keeps an earlier dialog that is still the latest from satisfying
        // the wait.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing() && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the dialog's positive button, whose click Android delivers through the main looper. */
    private void accept(String title) throws Exception { dialog(title).getButton(BUTTON_POSITIVE).performClick(); Host.idle(Duration.ZERO); }

    private void download() throws Exception {
        Host.page(screen.get()).checkUpdate();
        accept("Nowa wersja 0.13.0");
    }

    private void toast(String text) throws Exception { Host.await(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    @Test public void forcedCheckDownloadsAndVerifiesTheFileThenHandsItToTheInstaller() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        download();
        accept("Aktualizacja gotowa");
        Intent install = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("pl.valdevik.together.files", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Tests the single flag bit inside the combined flags.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Proves the saved file holds exactly the bytes the server sent.
        assertArrayEquals(Files.readAllBytes(APK), Files.readAllBytes(download.toPath()));
    }

    @Test public void withoutInstallPermissionSettingsOpenAndResumeOffersTheInstallAgain() throws Exception {
        // Without the permission, accepting the ready dialog leads to a permission dialog before
        // anything is installed.
        packages.setCanRequestPackageInstalls(false);
        download();
        accept("Aktualizacja gotowa");
        accept("Zgoda Androida");
        Intent settings = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:pl.valdevik.together", settings.getDataString());
        packages.setCanRequestPackageInstalls(true);
        // Granting the permission and then resuming must bring the ready dialog back.
        screen.pause().resume();
        dialog("Aktualizacja gotowa");
    }

    @Test public void aFileOtherThanTheManifestSaysOrSignedByAnotherKeyIsDropped() throws Exception {
        // Each change is applied while the offer is on screen, so the download differs from the
        // file as it was when offered. The first change keeps the same length but changes the
        // content. The second changes the length. The third keeps the bytes but names another
        // signer.
        Runnable[] changes = {
            () -> write("ValdeVik Together 0.13.9"),
            () -> write("ValdeVik Together 0.13.0, longer"),
            () -> packages.setPackageArchiveInfo(download.getPath(), archive("d4e5f6"))};
        for (Runnable change : changes) {
            Host.page(screen.get()).checkUpdate();
            AlertDialog offer = dialog("Nowa wersja 0.13.0");
            change.run();
            offer.getButton(BUTTON_POSITIVE).performClick();
            Host.idle(Duration.ZERO);
            toast("Aktualizacja przerwana. Plik nie został zainstalowany.");
            assertFalse(download.exists());
            // Restores the file and clears toasts so the next round's toast wait cannot match the
            // old text. The third change's signer is never restored, so it must stay last.
            write("ValdeVik Together 0.13.0");
            ShadowToast.reset();
        }
    }

    /**
     * Wraps the checked exception so the method can be called from Runnable lambdas.
     */
    private static void write(String content) { try { Files.write(APK, content.getBytes()); } catch (Exception e) { throw new IllegalStateException(e); } }

    @Test public void forcedCheckSaysWhenNothingIsNewerAndTheAutomaticOneWaitsSixHours() throws Exception {
        Host.settle();
        // The check time set to now in setup means no automatic offer appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 7 × 3,600,000 ms is seven hours, past the six-hour interval, so the next launch checks
        // on its own.
        SessionStore.prefs(app).edit().putLong("last_update_check", System.currentTimeMillis() - 7 * 3_600_000L).commit();
        // This controller is not kept, and checkUpdate below still goes through the first screen.
        Host.launch(app, null);
        dialog("Nowa wersja 0.13.0").dismiss();
        // The test expects the app not to treat versionCode 13 as newer.
        Host.server().publish(APK, 13, "0.12.0");
        Host.page(screen.get()).checkUpdate();
        toast("Masz aktualną wersję aplikacji.");
    }
}
