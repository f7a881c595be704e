package pl.valdevik.together;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateRulesTest {
    private static final String SERVER = "https://app-server.example";

    @Test public void onlyAHigherVersionCodeIsNewer() {
        assertTrue(UpdateRules.newer(14, 13));
        assertFalse(UpdateRules.newer(13, 13));
    }

    @Test public void apkMustComeOverHttpsFromTheServerItself() {
        assertTrue(UpdateRules.validApk(SERVER + "/downloads/android/valdevik-0.13.0.apk", SERVER));
        assertFalse(UpdateRules.validApk("http://app-server.example/downloads/android/valdevik.apk", SERVER));
        assertFalse(UpdateRules.validApk("https://app-server.example.evil.example/valdevik.apk", SERVER));
        assertFalse(UpdateRules.validApk("https://app-server.example@evil.example/valdevik.apk", SERVER));
        assertFalse(UpdateRules.validApk("https://app-server.example:8443/valdevik.apk", SERVER));
        assertFalse(UpdateRules.validApk(SERVER + "/downloads/android/valdevik.zip", SERVER));
        assertFalse(UpdateRules.validApk("not a url.apk", SERVER));
    }

    @Test public void digestIsSixtyFourLowercaseHexDigits() {
        assertTrue(UpdateRules.validDigest("0123456789abcdef".repeat(4)));
        assertFalse(UpdateRules.validDigest("0123456789ABCDEF".repeat(4)));
        assertFalse(UpdateRules.validDigest("0123456789abcdef".repeat(4).substring(1)));
        assertFalse(UpdateRules.validDigest(""));
    }
}
