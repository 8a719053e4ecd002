/*
 * Drives MainActivity through its web shell behaviour: start-up, the offline dialog, the mirror
 * fallback, pull to refresh, notification paths, back navigation, uploads, fullscreen video, page
 * permission prompts, outside links and the JavaScript bridge. Most tests launch the activity,
 * then call the WebViewClient and WebChromeClient it installed just as the WebView would. They
 * assert on the WebView shadow, the dialogs and the intents that were started.
 */
package tj.formula55.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import tj.formula55.global.bridges.WebAppBridge;
import tj.formula55.global.passcodelock.PasscodeManagePasswordActivity;
import tj.formula55.global.pref.SharedPref;

public class MainActivityTest extends AppCase {

    /** A page whose document title the test chooses. */
    private WebView page(String title) {
        return new WebView(app) {
            @Override
            public String getTitle() {
                return title;
            }
        };
    }

    @Test
    public void startShowsVersionSubscribesLoadsFirstMirrorAndChecksForUpdate() throws Exception {
        // A null APK and version code 0; the test only checks that the update request for
        // installed version 1 reaches the backend.
        startBackend(null, 0);
        MainActivity activity = launch();

        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.appVersion)).getText().toString());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("formula55"));
        assertEquals(Set.of("all", "android"),
                app.getSharedPreferences("firebase_stand_in", 0).getStringSet("topics", null));
        assertEquals(MIRROR_0, webView(activity).getUrl());
        // The update check goes over HTTP, so await polls until the backend has logged the
        // request, and settle lets its answer be handled before the test ends.
        await(() -> backend.requests.contains("/update?version=1"));
        settle();
    }

    @Test
    public void offlineStartShowsConnectionErrorWhoseButtonRestarts() {
        // A null active network makes the app see no connection at start.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ошибка соединения", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.check_internet), shadowOf(dialog).getMessage().toString());
        // While offline, a notification path must load nothing, so the WebView URL stays null.
        activity.onNewIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.REDIRECT_URL, "news/5"));
        assertNull(webView(activity).getUrl());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags are compared as a whole, so the restart must carry FLAG_ACTIVITY_CLEAR_TOP and
        // no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
    }

    @Test
    public void pagesOfOurHostsWithoutTheTitleFallBackToTheNextMirrorThenToBlank() {
        MainActivity activity = launch();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();

        // A page outside the mirror hosts must be left alone whatever its title.
        WebView foreign = page("Other site");
        client.onPageFinished(foreign, "https://example.com/");
        assertNull(foreign.getUrl());

        // A mirror page whose title is not the site's must move on. MIRROR_0 goes to MIRROR_1, and
        // after the last mirror the page goes to about:blank with URL_INDEX stored as -1.
        WebView first = page("502 Bad Gateway");
        client.onPageFinished(first, MIRROR_0);
        assertEquals(MIRROR_1, first.getUrl());

        WebView last = page("502 Bad Gateway");
        client.onPageFinished(last, MIRROR_1);
        assertEquals("about:blank", last.getUrl());
        assertEquals(-1, SharedPref.read("URL_INDEX", 0));

        // about:blank finishing is what must bring up the connection error dialog.
        client.onPageFinished(page("about:blank"), "about:blank");
        assertEquals("Ошибка соединения", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void lastWorkingMirrorIsLoadedAndKeptWhenItsPageShows() {
        // URL_INDEX 1 in preferences must make the launch load MIRROR_1 instead of the first
        // mirror.
        prefs("URL_INDEX", 1);
        MainActivity activity = launch();
        assertEquals(MIRROR_1, webView(activity).getUrl());

        shadowOf(webView(activity)).getWebViewClient()
                .onPageFinished(page(activity.getString(R.string.web_page_title)), MIRROR_1);
        assertEquals(1, SharedPref.read("URL_INDEX", -1));
        assertEquals(View.GONE, activity.findViewById(R.id.splashscreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.appVersion).getVisibility());
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsOrStartsOverAndThePageTurnsItOffAndOn() {
        MainActivity activity = launch();
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeLayout);
        // The listener is read from the layout's private field because SwipeRefreshLayout has no
        // getter for it; onRefresh is then called as a pull would call it.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(layout, "mListener");

        refresh.onRefresh();
        // On a mirror page a pull reloads once; on about:blank it must load the current mirror
        // from the start instead.
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());

        webView(activity).loadUrl("about:blank");
        refresh.onRefresh();
        assertEquals(MIRROR_0, webView(activity).getUrl());

        // settle runs before each check so that any work the listener posts to the main looper has
        // run.
        bridge(activity).callback(0);
        settle();
        assertFalse(layout.isEnabled());
        bridge(activity).callback(1);
        settle();
        assertTrue(layout.isEnabled());
    }

    @Test
    public void notificationPathGoesIntoTheMirrorAddressWarmAndCold() {
        Intent fromNotification = new Intent(app, MainActivity.class).putExtra(MainActivity.REDIRECT_URL, "news/5");
        String expected = "http://localhost:18555/news/5?mirror=1";

        MainActivity cold = launch(fromNotification).get();
        assertEquals(expected, webView(cold).getUrl());

        // Warm start: the activity is already running and receives the notification intent through
        // onNewIntent.
        ActivityController<MainActivity> warm = launch(new Intent(app, MainActivity.class));
        warm.newIntent(fromNotification);
        assertEquals(expected, webView(warm.get()).getUrl());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        MainActivity activity = launch();
        // When canGoBack is true, back steps once through history and the activity stays; when
        // false, back finishes the activity.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileUploadAsksPermissionsThenOpensChooserAndReturnsThePick() {
        MainActivity activity = launch();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        // One-element arrays let the lambdas store results that the test reads afterwards.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;

        // Without the permissions, onShowFileChooser must return false and ask for storage and
        // camera with request code 2232.
        assertFalse(chrome.onShowFileChooser(webView(activity), callback, null));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2232, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, asked.requestedPermissions);

        // Only write-storage and camera are granted, not read-storage, and that must be enough for
        // the chooser to open.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        assertTrue(chrome.onShowFileChooser(webView(activity), callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        Uri image = Uri.parse("content://media/external/images/media/7");
        // A RESULT_OK answer with data must reach the page's callback as a one-Uri array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked[0]);
    }

    @Test
    public void fullscreenVideoTakesTheScreenInLandscapeAndGivesItBack() {
        MainActivity activity = launch();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        View video = new View(activity);
        boolean[] hidden = {false};

        assertTrue(chrome.getVideoLoadingProgressView() instanceof ProgressBar);
        // Showing the view must put it in the container, hide the WebView, force landscape and set
        // the fullscreen flag. Hiding must undo all of that and call the callback given with the
        // view.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(video, container.getChildAt(0));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, webView(activity).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(0, ((ViewGroup) container).getChildCount());
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void pagePermissionRequestsWaitForTheUser() {
        MainActivity activity = launch();
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        String[][] granted = new String[1][];
        boolean[] denied = {false};
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(MIRROR_0); }
            public String[] getResources() { return asked; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { denied[0] = true; }
        };
        // The same request is made twice. The negative button must deny it, and the positive
        // button must grant exactly the resources asked for.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(request);
            // Checked before each click: nothing may be granted before the user answers, and the
            // earlier deny must not have granted anything.
            assertNull(granted[0]);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            settle();
        }
        assertTrue(denied[0]);
        assertArrayEquals(asked, granted[0]);
    }

    @Test
    public void linksToOtherSitesOpenInTheBrowserAndOursInTheApp() {
        MainActivity activity = launch();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // A foreign host must be handled by the app, returning true and opening the address in
        // another activity, while the WebView stays on MIRROR_0.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "https://example.org/"));
        assertEquals(MIRROR_0, webView(activity).getUrl());
        assertEquals(Uri.parse("https://example.org/"), shadowOf(activity).getNextStartedActivity().getData());

        // A mirror address is left to the WebView, which then loads it.
        client.shouldOverrideUrlLoading(webView(activity), MIRROR_1);
        assertEquals(MIRROR_1, webView(activity).getUrl());
    }

    @Test
    public void bridgeHandsPasscodeScreensAndVersionAndLoginStateToTheApp() {
        MainActivity activity = launch();
        WebAppBridge bridge = bridge(activity);

        // The bridge returns the bare version name, while the launch screen shows it with a v
        // prefix.
        assertEquals("1.0", bridge.appVersion());
        // Types 0, 1 and 2 stand for on, off and change. Each call must return true and start
        // PasscodeManagePasswordActivity with the type as both the extra and the request code.
        for (int type = 0; type < 3; type++) {
            assertTrue(type == 0 ? bridge.handlePasscodeOn()
                    : type == 1 ? bridge.handlePasscodeOff() : bridge.handleChangePasscode());
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(PasscodeManagePasswordActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(type, started.intent.getIntExtra("type", -1));
            assertEquals(type, started.requestCode);
        }

        // Each read uses a default different from the expected value, so a missing write fails the
        // assertion.
        bridge.registerUserId(3);
        assertEquals(1, SharedPref.read("USER_LOGGED", 0));
        bridge.unregisterUserId(3);
        assertEquals(0, SharedPref.read("USER_LOGGED", 1));
    }
}
