/*
 * Base class for the app's Robolectric tests. It supplies the application, starts a backend on
 * port 18555, which is where the mirror addresses point, and stops it after each test. launch
 * takes MainActivity through its full lifecycle. launch, await and settle sleep in 20 ms steps
 * between runs of the main looper, so answers from real HTTP threads get delivered.
 */
package tj.formula55.global;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import backend.Backend;
import tj.formula55.global.bridges.WebAppBridge;
import tj.formula55.global.pref.SharedPref;

/** What the app's tests share: the phone (Robolectric), the backend stand-in on the settings' port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Tests expect MIRROR_0 to load first and MIRROR_1 to be its fallback; the two addresses
     * differ only in their query.
     */
    static final String MIRROR_0 = "http://localhost:18555/?mirror=1";
    static final String MIRROR_1 = "http://localhost:18555/?mirror=2";

    final Application app = RuntimeEnvironment.getApplication();
    Backend backend;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    Backend startBackend(Path apk, int versionCode) throws Exception {
        // Keeping the instance in the field lets stopBackend shut it down even when a test fails.
        return backend = new Backend(18555, apk, versionCode);
    }

    /** Starts the app as the launcher does and lets the update check on resume come back. */
    ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    MainActivity launch() {
        return launch(new Intent(app, MainActivity.class)).get();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    static WebAppBridge bridge(MainActivity activity) {
        return (WebAppBridge) shadowOf(webView(activity)).getJavascriptInterface("AndroidBridge");
    }

    /** Whether the activities started since the last look include one of this class name or category. */
    static boolean started(Activity activity, String classNameOrCategory) {
        boolean found = false;
        // Each call removes the intent it returns, so a second look finds nothing unless another
        // activity has started since.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            found |= next.getComponent() != null && next.getComponent().getClassName().equals(classNameOrCategory)
                    || next.getCategories() != null && next.getCategories().contains(classNameOrCategory);
        }
        return found;
    }

    static void prefs(String key, int value) {
        SharedPref.init(RuntimeEnvironment.getApplication());
        SharedPref.write(key, value);
    }

    /** Runs the main looper until the condition holds, while the app's HTTP calls come back. */
    static void await(BooleanSupplier condition) {
        // 250 rounds of 20 ms make up the 5 s named in the message. The condition is checked once
        // more afterwards, so a success in the last round still passes.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        assertTrue("condition not met in 5 s", condition.getAsBoolean());
    }

    static void settle() {
        // A fixed ten rounds, about 200 ms of sleeping, with no condition that can end it early.
        for (int i = 0; i < 10; i++) {
            idle(20);
        }
    }

    private static void idle(long millis) {
        try {
            // Sleeping on the test thread gives HTTP threads time to post their results before the
            // main looper runs what they queued.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
