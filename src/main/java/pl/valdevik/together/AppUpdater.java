/*
 * Checks the server's update manifest on a background thread and, if a newer build is listed, asks
 * the user whether to download it. The APK is streamed into the cache directory and hashed as it
 * arrives. It is accepted only if its size and SHA-256 match the manifest, and its package name,
 * higher version and signing certificates match the installed app. The verified file is kept in
 * pending, and the Android installer is opened through a FileProvider URI. resume() shows the
 * install offer again once install permission has been granted.
 */
package pl.valdevik.together;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdater {
    private final MainActivity activity;
    /**
     * Written on the download thread and read on the UI thread through offerInstall, which is
     * posted with runOnUiThread. It stays set until the object is discarded.
     */
    private File pending;
    /**
     * Set for the life of one check thread and cleared in finally, so calls made while a check
     * runs return at once.
     */
    private volatile boolean checking;

    AppUpdater(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Without force, a check runs at most once per 21,600,000 ms (6 hours), and outcomes are
     * reported to the user only when forced. The timestamp is saved only after a manifest parses,
     * so a failed fetch does not start the wait.
     */
    void check(boolean force) {
        if (checking) return;
        long now = System.currentTimeMillis();
        long last = SessionStore.prefs(activity).getLong("last_update_check", 0);
        if (!force && now - last < 21_600_000L) return;
        checking = true;
        new Thread(() -> {
            try {
                HttpsURLConnection connection = connection(BuildConfig.SERVER + "/downloads/android/latest.json");
                JSONObject manifest;
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        // The manifest is capped at 65,536 bytes, and a larger one is treated as
                        // invalid.
                        if (data.size() + count > 65_536) throw new IOException("Niepoprawny manifest."); data.write(buffer, 0, count);
                    }
                    manifest = new JSONObject(data.toString("UTF-8"));
                } finally {
                    connection.disconnect();
                }
                SessionStore.prefs(activity).edit().putLong("last_update_check", System.currentTimeMillis()).apply();
                int code = manifest.optInt("versionCode");
                // A missing versionCode reads as 0 through optInt. The check continues only if
                // UpdateRules.newer accepts the manifest code against the running one.
                if (!UpdateRules.newer(code, BuildConfig.VERSION_CODE)) {
                    if (force) activity.message("Masz aktualną wersję aplikacji.");
                    return;
                }
                String url = manifest.optString("url"), digest = manifest.optString("sha256");
                long size = manifest.optLong("bytes");
                // The declared size must be between 1 and 100,000,000 bytes. Any failure here goes
                // to the catch block, which is silent unless forced.
                if (!UpdateRules.validApk(url, BuildConfig.SERVER) || !UpdateRules.validDigest(digest) || size < 1 || size > 100_000_000L) throw new IOException("Niepoprawne dane aktualizacji.");
                // The dialog must be built on the UI thread. The validated url, digest and size
                // are captured and passed to download only if the user accepts.
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                        .setTitle("Nowa wersja " + manifest.optString("versionName"))
                        .setMessage("Pobrać aktualizację? Twoje dane pozostają na koncie. Android poprosi o potwierdzenie instalacji.")
                        .setPositiveButton("Pobierz", (dialog, which) -> download(url, digest, size))
                        .setNegativeButton("Później", null).show());
            } catch (Exception error) {
                if (force) activity.message("Nie udało się sprawdzić aktualizacji. Spróbuj później.");
            } finally {
                checking = false;
            }
        }).start();
    }

    /**
     * Redirects are off, so the manifest and the APK must be served directly at their given URLs.
     */
    private HttpsURLConnection connection(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private void download(String url, String digest, long size) {
        activity.message("Pobieram aktualizację…");
        new Thread(() -> {
            File target = null;
            try {
                // The fixed file name means each download overwrites the previous file.
                File dir = new File(activity.getCacheDir(), "updates"); dir.mkdirs(); target = new File(dir, "valdevik-update.apk");
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                HttpsURLConnection connection = connection(url); long total = 0;
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(target)) {
                    // The running total aborts the read as soon as it exceeds the declared size.
                    // The same bytes are hashed and written, so the digest covers exactly the file
                    // on disk.
                    byte[] buffer = new byte[16384]; for (int count; (count = input.read(buffer)) != -1; ) { total += count; if (total > size) throw new IOException("Rozmiar pliku nie zgadza się."); sha256.update(buffer, 0, count); output.write(buffer, 0, count); }
                } finally {
                    connection.disconnect();
                }
                // Produces lowercase hex, for example byte 0x0A becomes "0a", and equals is
                // case-sensitive, so the manifest digest must also be lowercase.
                StringBuilder actual = new StringBuilder(); for (byte b : sha256.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                // A download shorter than the declared size is rejected here, because total must
                // equal size exactly.
                if (total != size || !actual.toString().equals(digest) || !sameSigner(target)) throw new IOException("Nie udało się zweryfikować podpisu aktualizacji.");
                pending = target; activity.runOnUiThread(this::offerInstall);
            } catch (Exception error) {
                // Any failure removes the partial or unverified file, and pending is left
                // unchanged.
                if (target != null) target.delete();
                activity.message("Aktualizacja przerwana. Plik nie został zainstalowany.");
            }
        }).start();
    }

    /**
     * Returns true only if the archive parses, has this app's package name and a version code
     * above the running one, and has the same set of signers as the installed app. Order of
     * signers is ignored. API 28 and later read signingInfo, and older versions read signatures.
     */
    private boolean sameSigner(File apk) throws Exception {
        PackageManager manager = activity.getPackageManager();
        int flag = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flag);
        PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getPath(), flag);
        if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName)) return false;
        long downloadedVersion = Build.VERSION.SDK_INT >= 28 ? downloaded.getLongVersionCode() : downloaded.versionCode;
        if (downloadedVersion <= BuildConfig.VERSION_CODE) return false;
        Signature[] a = Build.VERSION.SDK_INT >= 28 ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Signature[] b = Build.VERSION.SDK_INT >= 28 ? downloaded.signingInfo.getApkContentsSigners() : downloaded.signatures;
        return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
    }

    private void offerInstall() {
        if (pending == null) return;
        new AlertDialog.Builder(activity).setTitle("Aktualizacja gotowa")
                .setMessage("Plik i podpis zostały sprawdzone. Otworzyć instalator Androida?")
                .setPositiveButton("Zainstaluj", (dialog, which) -> install())
                .setNegativeButton("Później", null).show();
    }

    private void install() {
        // Without the per-app permission to install packages, this opens the settings page for
        // this package. The user must then choose install again, or resume() shows the offer
        // again.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setTitle("Zgoda Androida")
                    .setMessage("W ustawieniach Androida zezwól ValdeVik na instalowanie jego aktualizacji. Potem wróć i wybierz ponownie instalację.")
                    .setPositiveButton("Otwórz ustawienia", (d, w) -> activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))))
                    .setNegativeButton("Anuluj", null).show();
            return;
        }
        // The content URI uses the authority formed from the package name plus ".files". The read
        // grant lets the installer open the cached file.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", pending);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * Shows the install offer again only when a verified file is waiting and install permission is
     * now granted.
     */
    void resume() {
        if (pending != null && activity.getPackageManager().canRequestPackageInstalls()) offerInstall();
    }
}
