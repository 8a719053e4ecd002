/*
 * Robolectric tests of how the app reports the messaging token and the installation id to the
 * backend at login, logout and sign-up. They also cover how failed reports are kept and replayed,
 * and how FcmDto maps to JSON. The Firebase classes here keep the token and the id in preferences
 * and return completed tasks, so each value stays the same until deleteToken. Delayed work runs
 * only when the main looper's clock is moved on.
 */
package tj.formula55.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tj.formula55.global.bridges.WebAppBridge;
import tj.formula55.global.pref.SharedPref;
import tj.formula55.global.web.FcmDto;

public class ReportsTest extends AppCase {

    /**
     * getResult can be called at once because the task is already complete.
     */
    private static String token() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    private static String installationId() {
        return FirebaseInstallations.getInstance().getId().getResult();
    }

    /**
     * Moves the main looper's clock ahead, running whatever was posted with a delay that falls due
     * in that time.
     */
    private static void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void loginReportsTheTokenByItsHistoryThenTheInstallationId() throws Exception {
        startBackend(null, 0);
        WebAppBridge bridge = bridge(launch());
        String first = token();

        // No token has been reported yet, so the first login sends it as new.
        bridge.registerUserId(7);
        await(() -> SharedPref.read("UID", 0L) == 7);
        assertTrue(backend.requests.contains("/fcm/new?userId=7&platform=3&version=1.0&token=" + first));
        // The installation id goes out only after a five-second delay.
        waitSeconds(5);
        await(() -> installationId().equals(backend.installationIds.get("7")));
        assertTrue(backend.requests.contains("/fid/login?userId=7&fId=" + installationId()));

        // A repeat login with an unchanged token is reported as a login that names it as the old
        // token.
        bridge.registerUserId(7);
        await(() -> backend.requests.contains("/fcm/login?userId=7&oldToken=" + first + "&platform=3&version=1.0"));

        // After the delete the next request gets a fresh token, so the next login reports a change
        // carrying both tokens.
        FirebaseMessaging.getInstance().deleteToken();
        String second = token();
        bridge.registerUserId(7);
        await(() -> second.equals(SharedPref.read("TOKEN", null)));
        assertTrue(backend.requests.contains("/fcm/changed?userId=7&oldUserId=7&token=" + second
                + "&oldToken=" + first + "&platform=3&version=1.0"));

        bridge.registerUserId(8);
        await(() -> SharedPref.read("UID", 0L) == 8);
        assertEquals(second, backend.tokens.get("8"));
    }

    @Test
    public void logoutDeletesTheTokenAndReportsIt() throws Exception {
        startBackend(null, 0);
        MainActivity main = launch();
        String token = token();
        // The stored token and the backend entry imitate an earlier login.
        SharedPref.write("TOKEN", token);
        backend.tokens.put("7", token);

        bridge(main).unregisterUserId(7);
        await(() -> !backend.tokens.containsKey("7"));
        assertTrue(backend.requests.contains("/fcm/logout?userId=7&oldToken=" + token));
        // Logout also deletes the token, so a later request yields a different one.
        assertNotEquals(token, token());
    }

    @Test
    public void signUpReportsTheInstallationIdFiveSecondsLater() throws Exception {
        startBackend(null, 0);
        bridge(launch()).signUpSuccess(9);
        waitSeconds(4);
        // After four seconds nothing has been sent yet, and settling first makes sure no pending
        // work is still waiting to run.
        settle();
        assertFalse(backend.installationIds.containsKey("9"));

        waitSeconds(1);
        await(() -> installationId().equals(backend.installationIds.get("9")));
        assertTrue(backend.requests.contains("/fid/register?userId=9&fId=" + installationId()));
    }

    @Test
    public void reportsThatMetANetworkErrorAreReplayedOnResume() throws Exception {
        // No backend is running yet, so both reports fail and the kind of each is saved.
        ActivityController<MainActivity> main = launch(new Intent(app, MainActivity.class));
        bridge(main.get()).registerUserId(5);
        waitSeconds(5);
        await(() -> "new".equals(SharedPref.read("FCM_FAILURE", null))
                && "FID_TYPE_SIGN_IN".equals(SharedPref.read("FID_FAILURE", null)));

        startBackend(null, 0);
        // With the backend up, a resume replays both saved reports and clears what was saved.
        main.pause().resume();
        await(() -> SharedPref.read("FCM_FAILED_URL", null) == null && SharedPref.read("FID_FAILED_URL", null) == null);
        assertEquals(token(), backend.tokens.get("5"));
        assertEquals(token(), SharedPref.read("TOKEN", null));
        assertEquals(installationId(), backend.installationIds.get("5"));
        assertNull(SharedPref.read("FCM_FAILURE", null));
    }

    @Test
    public void aRefusedReportIsKeptForRetryButARefusedLogoutIsNot() throws Exception {
        List<String> refused = new ArrayList<>();
        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 18555), 0);
        refusing.createContext("/fcm", exchange -> {
            refused.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        refusing.start();
        try {
            MainActivity main = launch();
            // With the token and user id already stored this is a repeat login, so the refused
            // request is kept as a login, with its full URL.
            SharedPref.write("TOKEN", token());
            SharedPref.write("UID", 5L);
            bridge(main).registerUserId(5);
            await(() -> "login".equals(SharedPref.read("FCM_FAILURE", null)) && SharedPref.read("FCM_FAILED_URL", null) != null);
            assertEquals("http://localhost:18555" + refused.get(0), SharedPref.read("FCM_FAILED_URL", null));

            // The failure kind is cleared so that any value seen later can only come from the
            // logout.
            SharedPref.write("FCM_FAILURE", null);
            bridge(main).unregisterUserId(5);
            await(() -> refused.size() == 2);
            settle();
            assertNull(SharedPref.read("FCM_FAILURE", null));
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void fcmDtoGoesToJsonAndBack() throws Exception {
        FcmDto dto = new FcmDto(7L, 3, 12, "token");
        dto.setOldToken("old");
        String json = dto.getJson();
        // The keys come out in alphabetical order, which the exact comparison relies on.
        assertEquals("{\"oldToken\":\"old\",\"platform\":3,\"token\":\"token\",\"userId\":7,\"version\":12}", json);

        FcmDto back = dto.getClassJson(json);
        assertEquals(json, back.getJson());
        assertEquals(Long.valueOf(7), back.getUserId());
        // The JSON text null gives null.
        assertNull(dto.getClassJson("null"));
    }
}
