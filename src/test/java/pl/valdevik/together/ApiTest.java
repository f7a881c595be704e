package pl.valdevik.together;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void answersComeBackParsedWithTheirStatusAndAnEmptyBodyReadsAsEmptyObject() throws Exception {
        Host.signIn(app, "ala");
        Api.Response started = Api.call(app, "/api/locations/home/start", "POST", new JSONObject().put("device", "phone").put("continuous", true));
        assertEquals(200, started.status);
        assertTrue(started.json.getLong("expires") > System.currentTimeMillis());
        Api.Response ended = Api.call(app, "/api/locations/home", "DELETE", new JSONObject().put("device", "phone").put("session", started.json.getString("session")));
        assertEquals(204, ended.status);
        assertEquals(0, ended.json.length());
    }

    @Test public void errorsBecomeFailuresWithTheServersCodeAndTheCookieIsWhatSignsIn() throws Exception {
        Host.server();
        Api.Failure signedOut = assertThrows(Api.Failure.class, () -> Api.call(app, "/api/locations/home", "GET", null));
        assertEquals(401, signedOut.status);
        assertEquals("unauthorized", signedOut.code);
        assertEquals("Zaloguj się ponownie.", signedOut.getMessage());
        Host.signIn(app, "ala");
        Api.Failure expired = assertThrows(Api.Failure.class, () -> Api.call(app, "/api/locations/home/renew", "POST", new JSONObject().put("device", "phone").put("session", "unknown")));
        assertEquals(410, expired.status);
        assertEquals("lease_expired", expired.code);
    }

    @Test public void pathsOutsideTheApiAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> Api.call(app, "/downloads/android/latest.json", "GET", null));
    }
}
