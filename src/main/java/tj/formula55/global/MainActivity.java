/*
 * Wraps a list of mirror sites in a WebView and tries them in order until a page's title matches
 * the expected one. The working mirror's index is saved in SharedPref, so the next launch starts
 * from it. Pages call back into this activity through WebAppBridge (BridgeListener and
 * WebViewListener) for passcode screens, pull-to-refresh control, FCM token and installation-ID
 * reporting through OkService, and updater results. An update check runs on each resume, and
 * location permission is only requested after the updater reports through showWebView. The
 * device's country is kept in SharedPref and set as cookies on the current mirror for a few page
 * loads after it changes.
 */
package tj.formula55.global;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tj.formula55.global.bridges.BridgeListener;
import tj.formula55.global.bridges.WebAppBridge;
import tj.formula55.global.bridges.WebViewListener;
import tj.formula55.global.gps.GPSTrack;
import tj.formula55.global.passcodelock.AppLock;
import tj.formula55.global.passcodelock.LayoutHelper;
import tj.formula55.global.passcodelock.PasscodeManagePasswordActivity;
import tj.formula55.global.pref.SharedPref;
import tj.formula55.global.updater.UpdateActivity;
import tj.formula55.global.updater.UpdaterChecker;
import tj.formula55.global.web.OkService;

public class MainActivity extends AppCompatActivity implements BridgeListener, LocationListener, WebViewListener {
    /**
     * Request code for the location permission prompt; it also equals selector 1 of
     * check_permission, so either can be passed there.
     */
    private static final int loc_perm = 1;
    /**
     * Replaced by every registerUserId and signUpSuccess call; a runnable already posted on an
     * earlier instance still runs.
     */
    private static Handler handler;
    /**
     * Intent extra key read by onNewIntent; its value is inserted into the current page URL before
     * the query string.
     */
    public static String REDIRECT_URL = "redUrl";

    /**
     * Request code of the file chooser; onActivityResult only handles results with this code.
     */
    private static final int asw_file_req = 11111;
    /**
     * Request code used by get_file when asking for storage and camera permissions.
     */
    private static final int file_perm = 2232;

    GPSTrack gps;
    /**
     * Single-Uri upload callback, answered and cleared in the pre-Lollipop branch of
     * onActivityResult.
     */
    private ValueCallback<Uri> asw_file_message;
    /**
     * Pending upload callback from onShowFileChooser; it must be answered exactly once, so a
     * leftover one is answered with null before being replaced and it is cleared after the result
     * arrives.
     */
    private ValueCallback<Uri[]> asw_file_path;
    /**
     * "file:" URI string of the camera output file, returned to the page when the chooser comes
     * back without data.
     */
    private String asw_cam_message;
    private SwipeRefreshLayout layoutRefresh;
    private WebView webView;
    /**
     * Cached dialogs, each built once on first use and reused; onPause cancels alert and
     * alertSettings while the activity is not visible.
     */
    AlertDialog alert;
    AlertDialog alertSettings;
    AlertDialog alertDialog;
    private UpdaterChecker updater;
    private String urlUpdater;
    /**
     * Set by showWebView and cleared by hideWebView; it gates checkPermissionLocation and stops
     * checkNewVersion from running again once the updater has finished.
     */
    private boolean isUpdaterFinished = false;

    private String TAG = "test";

    /**
     * Index into urls of the mirror currently being tried; onPageFinished advances it and saves it
     * as URL_INDEX once a page title matches.
     */
    private int urlIndex = 0;
    /**
     * Mirror URLs from resources; initUrlConnection indexes it directly, so it must hold at least
     * one entry.
     */
    private String[] urls;

    /**
     * Sets up the updater, preferences, app lock, notification channel, FCM topics and the WebView
     * with its clients, then starts loading a mirror and wires pull-to-refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        LayoutHelper.checkDisplaySize(this, getResources().getConfiguration());
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // The updater reports back through hideWebView and showWebView on this activity, which is
        // passed as its listener.
        updater = UpdaterChecker.newInstance();
        updater.init(this, this);
        SharedPref.init(getApplicationContext());
        AppLock.getInstance().register(getApplication());
        urls = getResources().getStringArray(R.array.urls);
        urlUpdater = getResources().getString(R.string.updater_url);

        TextView appVersionTxt = findViewById(R.id.appVersion);
        // The version label sits on the splash screen and is hidden together with it once a mirror
        // page is recognised.
        appVersionTxt.setText("v".concat(appVersion()));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        // Register a broadcast receiver for install completion.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UpdateActivity.ACTION_INSTALL_COMPLETE);
            registerReceiver(mIntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            // On O and later notifications need a channel; this creates the default one with high
            // importance.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH));
        }

        // Topics are subscribed here, again on each resume and again after a token is fetched.
        subscribeToFcmTopics();
        webView = findViewById(R.id.webview);
        WebView.setWebContentsDebuggingEnabled(true);
        // A scale of 0 leaves the initial zoom to the WebView default, which with wide viewport
        // and overview mode fits the page to the screen.
        webView.setInitialScale(0);
        WebSettings webSettings = webView.getSettings();
        //включаем поддержку JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        //разрешить микс content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webSettings.setSupportMultipleWindows(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        //Геолокация для webview
        webSettings.setGeolocationEnabled(ConstWebView.ASWP_LOCATION);
        // Pages reach this activity through the JavaScript global AndroidBridge; the bridge gets
        // this activity both as its BridgeListener and as its WebViewListener.
        webView.addJavascriptInterface(new WebAppBridge(this, this), "AndroidBridge");
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError
                    error) {
                // Any page with a certificate error is not loaded; the title check in
                // onPageFinished then decides what happens next.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("URL onPageStarted", url);
                // Pull-to-refresh stays off while a page loads; the scroll listener below turns it
                // back on when the page is at the top.
                layoutRefresh.setEnabled(false);
                // Runs on every page start, so the country cookies are refreshed while the user is
                // logged in.
                sendLocation(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("URL onPageFinished", url);
                layoutRefresh.setRefreshing(false);
                // The page title decides the outcome: the expected title marks the mirror as
                // working, a page titled about:blank means every mirror failed, and any other
                // title on a mirror's own host moves on to the next mirror.
                if (view.getTitle().equals(getString(R.string.web_page_title))) {
                    // Saving the index lets the next launch start directly at this mirror through
                    // initUrlConnection.
                    SharedPref.write("URL_INDEX", urlIndex);
                    findViewById(R.id.splashscreen).setVisibility(View.GONE);
                    findViewById(R.id.appVersion).setVisibility(View.GONE);
                    findViewById(R.id.webview).setVisibility(View.VISIBLE);
                } else if (view.getTitle().equals("about:blank")) {
                    showConnectionErr(getResources().getString(R.string.check_internet));
                } else {
                    // Pages on other hosts with an unexpected title are left as they are.
                    if (isSelfUrl(url)) {
                        view.stopLoading();
                        // Example with three mirrors: a failing index 0 loads urls[1], then
                        // urls[2]; when urls[2] also fails, URL_INDEX becomes -1 and about:blank
                        // is loaded, whose title then triggers the connection error dialog.
                        if (urlIndex < urls.length -1) {
                            urlIndex++;
                            Log.d("onPageFinished", " load url " + urlIndex);
                            view.loadUrl(urls[urlIndex]);
                        } else {
                            SharedPref.write("URL_INDEX", -1);
                            view.loadUrl("about:blank");
                        }
                    }
                }
            }

            private boolean isSelfUrl(String url) {
                boolean isSelf = false;
                try {
                    URL aURL = new URL(url);
                    Log.d("aURL.getHost()", aURL.getHost());
                    for (String mirrorUrl : urls) {
                        if (mirrorUrl.contains(aURL.getHost())) {
                            isSelf = true;
                            Log.d("break check", mirrorUrl);
                            break;
                        }
                    }
                } catch (MalformedURLException ignored) {
                }
                return isSelf;
            }

            @Override
            public void onReceivedError(
                    WebView view, int errorCode, String description, String failingUrl
            ) {
                // Only stops the load; the mirror fallback is still decided by the title check in
                // onPageFinished.
                super.onReceivedError(view, errorCode, description, failingUrl);
                try {
                    view.stopLoading();
                } catch (Exception ignored) {
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.d("URL shUrlLoading", url);

                if (isSelfUrl(url)) {
                    webView.loadUrl(url);
                } else {
                    // other sites open outside the app, away from its bridge
                    try {
                        // When no app can open the link, the exception is swallowed and the tap
                        // does nothing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }

                return true;
            }
        });

        // layoutRefresh is assigned just below; the page callbacks that use it run later on the UI
        // thread, after onCreate has returned.
        loadLink();

        layoutRefresh = findViewById(R.id.swipeLayout);
        layoutRefresh.setOnRefreshListener(() -> {
            // A missing URL or about:blank means no mirror is showing, so mirror selection starts
            // over; otherwise the current page is reloaded.
            if (webView.getUrl() != null) {
                if (webView.getUrl().equals("about:blank")) {
                    loadLink();
                } else {
                    webView.reload();
                }
            } else {
                loadLink();
            }
        });
        layoutRefresh.getViewTreeObserver().addOnScrollChangedListener(
                () -> {
                    // Pull-to-refresh is only active while the page is scrolled to the very top,
                    // so scrolling up inside the page does not trigger a reload.
                    if (webView.getScrollY() == 0)
                        layoutRefresh.setEnabled(true);
                    else
                        layoutRefresh.setEnabled(false);
                }
        );
    }

    /**
     * Handles page requests for camera and microphone access, file uploads and fullscreen video on
     * behalf of the WebView.
     */
    class MyWebChromeClient extends WebChromeClient {

        /**
         * Non-null while a fullscreen view is shown; customViewCallback belongs to it and is
         * called when it is hidden.
         */
        private View mCustomView;
        private WebChromeClient.CustomViewCallback customViewCallback;
        private FrameLayout customViewContainer;
        private View mVideoProgressView;

        public MyWebChromeClient() {
            customViewContainer = findViewById(R.id.customViewContainer);
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            Log.v("kfkkfkfk", "onPermissionRequest");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // the page gets the camera or the microphone only when the user allows it
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("Разрешить сайту доступ к камере и микрофону?")
                        .setPositiveButton("Разрешить", (dialog, which) -> request.grant(request.getResources()))
                        .setNegativeButton("Запретить", (dialog, which) -> request.deny())
                        .setCancelable(false)
                        .show();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            Log.v("onShowFileChooser", "onShowFileChooser");
            if (!check_permission(2)
                    || !check_permission(3)) {
                get_file();

                if (asw_file_path != null) {
                    asw_file_path.onReceiveValue(null);
                }

                return false;
            } else {
                Log.v("onShowFileChooser", "all good proceed to intent");

                if (asw_file_path != null) {
                    asw_file_path.onReceiveValue(null);
                }

                asw_file_path = filePathCallback;

                // The camera option is only offered when a camera app exists and the temporary
                // output file could be created; the photo is written to that file through
                // EXTRA_OUTPUT.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = create_image();
                        takePictureIntent.putExtra("PhotoPath", asw_cam_message);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e(TAG, "Image file creation failed", ex);
                    }
                    if (photoFile != null) {
                        // Remembered so that onActivityResult can return this file when the camera
                        // result carries no data.
                        asw_cam_message = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.fl_chooser));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // The result returns to onActivityResult under asw_file_req and is delivered to
                // asw_file_path there.
                startActivityForResult(chooserIntent, asw_file_req);

                return true;
            }
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, final CustomViewCallback callback) {
            // The orientation argument is ignored; both variants share the two-argument handler.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback callback) {
            // A second fullscreen request while one is showing is refused by hiding it at once.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;

            // Fullscreen flag and landscape orientation are both reversed in onHideCustomView.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
            );

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once and reused for every later video.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Nothing to undo when no fullscreen view is showing, such as after a refused second
            // request.
            if (mCustomView == null)
                return;
            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            // Tells the WebView that its fullscreen view is gone, then clears the reference so a
            // new one can be shown.
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == asw_file_req && asw_file_path != null) {
            Uri[] results = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
                }

                if (resultCode == Activity.RESULT_OK && requestCode == asw_file_req) {
                    if (null == asw_file_path) {
                        return;
                    }

                    if (intent == null || intent.getData() == null) {
                        if (asw_cam_message != null) {
                            // The camera writes to the EXTRA_OUTPUT file and returns no data URI,
                            // so the saved file path becomes the result.
                            results = new Uri[]{Uri.parse(asw_cam_message)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }

                    }
                }
                // Also runs for cancelled results with results null, which tells the page that
                // nothing was chosen.
                asw_file_path.onReceiveValue(results);
                asw_file_path = null;
            } else {
                if (requestCode == asw_file_req) {
                    if (null == asw_file_message) return;
                    Uri result = intent == null || resultCode != MainActivity.RESULT_OK ? null
                            : intent.getData();

                    asw_file_message.onReceiveValue(result);
                    asw_file_message = null;
                }

            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        OkService.getInstance(getApplicationContext()).retryIfFailed();
        retryOnFidErrors();
        subscribeToFcmTopics();
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction("android.intent.action.PROVIDER_CHANGED");
        // Paired with the unregister in onPause; both must happen once per resume and pause cycle.
        registerReceiver(gpsSwitchStateReceiver, filter);
        checkNewVersion();
    }

    /**
     * Runs only after the updater has finished. With permission it starts GPS tracking and reads
     * the location; without it, the prompt is only shown when the system says no rationale is
     * needed, so after a refusal that calls for a rationale nothing is asked.
     */
    private void checkPermissionLocation() {
        if (isUpdaterFinished) {
            Log.i("perm:", "checkPermissionLocation");
            if (!check_permission(loc_perm)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    askLocationPermission();
                }
            } else {
                getGps();
                getLocation();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // getGps would ask for permission when it is missing, so it is only called when permission
        // is already granted.
        if (check_permission(loc_perm)) {
            getGps().stopUsingGPS();
        }
        // Dropped so the next access builds a fresh tracker.
        gps = null;
        unregisterReceiver(gpsSwitchStateReceiver);
        if (alert != null) {
            // The cached dialogs are only closed; showEnableLocation and showSettingsAlert show
            // the same instances again later.
            alert.setCancelable(true);
            alert.cancel();
        }
        if (alertSettings != null) {
            alertSettings.setCancelable(true);
            alertSettings.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Matches the SDK check of the registration in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            unregisterReceiver(mIntentReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the location request is handled; when it is granted, the location is read right
        // away.
        switch (requestCode) {
            case loc_perm:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MainActivity.this.getLocation();
                }
                break;
        }
    }

    //Кнопка ЗАПРОС На ПАРОЛЬ
    @Override
    public boolean handlePasscodeOn() {
        // The type extra selects the screen's mode (0 here, 1 and 2 in the next two methods) and
        // matches the request code; onActivityResult hands these codes to the default handling.
        Intent i = new Intent(this, PasscodeManagePasswordActivity.class);
        i.putExtra("type", 0);
        startActivityForResult(i, 0);
        return true;
    }

    //Кнопка ОТМЕНА ЗАПРОСА ПАРОЛЯ
    @Override
    public boolean handlePasscodeOff() {
        Intent i = new Intent(this, PasscodeManagePasswordActivity.class);
        i.putExtra("type", 1);
        startActivityForResult(i, 1);
        return true;
    }

    //Кнопка Поменять Пароль
    @Override
    public boolean handleChangePasscode() {
        Intent i = new Intent(this, PasscodeManagePasswordActivity.class);
        i.putExtra("type", 2);
        i.putExtra("message", getString(R.string.passcode_enter_old_passcode));
        startActivityForResult(i, 2);
        return true;
    }

    @Override
    public void callback(final int result) {
        runOnUiThread(() -> {
            if (result == 0) {
                layoutRefresh.setEnabled(false);
            } else {
                layoutRefresh.setEnabled(true);
            }
        });
    }

    @Override
    public String appVersion() {
        // The same version name is shown on the splash screen in onCreate.
        return OkService.getInstance(getApplicationContext()).getAppVerName();
    }

    @Override
    public void registerUserId(final long userId) {
        Log.d(TAG, "Fetching FCM registration token!");
        SharedPref.write("USER_LOGGED", 1);
        // Read before the asynchronous token callback, so the comparisons inside it use the UID
        // stored at call time.
        long knownUid = SharedPref.read("UID", 0L);
        if (knownUid != userId) {
            SharedPref.write("GPS_SENT_COUNT", 1);
            Log.d(TAG, "registerUserId GPS_SENT_COUNT 1");
        }
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        // FCM registration token request failed
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    // No stored token or a new user id leads to tokenNew; the same token and user
                    // lead to tokenLogin; a changed token for the same user leads to tokenUpdated.
                    // For example, stored UID 7 and TOKEN t1 with a call for 7 and token t2 give
                    // tokenUpdated(t2, 7).
                    if (token != null) {
                        String knownToken = SharedPref.read("TOKEN", null);
                        if (knownToken != null) {
                            if (knownToken.equals(token)) {
                                if (knownUid == userId) {
                                    //login
                                    OkService.getInstance(getApplicationContext()).tokenLogin(userId, knownToken);
                                } else {
                                    //new user
                                    OkService.getInstance(getApplicationContext()).tokenNew(userId, token);
                                }
                            } else {
                                if (knownUid == userId) {
                                    //token refreshed
                                    OkService.getInstance(getApplicationContext()).tokenUpdated(token, userId);
                                } else {
                                    //new user
                                    OkService.getInstance(getApplicationContext()).tokenNew(userId, token);
                                }
                            }
                        } else {
                            //first token
                            OkService.getInstance(getApplicationContext()).tokenNew(userId, token);
                        }
                    }
                    // Runs even when the token is null, in which case null is formatted into the
                    // logged message.
                    String msg = getString(R.string.msg_token_fmt, token);
                    Log.d(TAG, msg);
                    subscribeToFcmTopics();
                });
        handler = new Handler();
        // The five-second delay comes before the installation-ID request; a failure there is
        // stored and retried on the next resume.
        handler.postDelayed(() -> {
            Log.d(TAG, "FID_TYPE_SIGN_IN userId " + userId);
            getFcmInstallationId(userId, "FID_TYPE_SIGN_IN");
        }, 5000);
    }

    @Override
    public void unregisterUserId(final long userId) {
        Log.d(TAG, "Unregistering registration token!");
        SharedPref.write("USER_LOGGED", 0);
        // FCM deleting token
        FirebaseMessaging.getInstance().deleteToken();
        // API call
        OkService.getInstance(getApplicationContext()).tokenLogout(userId);
    }

    @Override
    public void signUpSuccess(long userId) {
        // Same delayed installation-ID report as in registerUserId, but of the sign-up type, which
        // getFcmInstallationId sends through installationId.
        handler = new Handler();
        handler.postDelayed(() -> {
            Log.d(TAG, "signUpSuccess userId " + userId);
            getFcmInstallationId(userId, "FID_TYPE_SIGN_UP");
        }, 5000);
    }

    /**
     * Creates the tracker lazily with this activity as its location listener; it also triggers a
     * permission prompt whenever location permission is missing.
     */
    public GPSTrack getGps() {
        askLocationPermission();
        if (gps == null) {
            gps = new GPSTrack(this, this);
        }
        return gps;
    }

    /**
     * Returns "lat,lon" from the tracker, or "0,0" when location is off in ConstWebView,
     * permission is missing on M and later, there is no fix, or the provider is off. Both
     * coordinates at 0.0 count as no fix.
     */
    public String getLocation() {
        askLocationPermission();
        if (ConstWebView.ASWP_LOCATION) {
            // Before M, permissions are granted at install time, so the runtime check is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || check_permission(loc_perm)) {

                gps = getGps();
                double lat = gps.getLatitude();
                double lon = gps.getLongitude();

                if (gps.canGetLocation()) {
                    if (lat != 0.0 || lon != 0.0) {
                        Address address = gps.getAddress();
                        if (address != null && address.getCountryName() != null) {
                            String lastCountry = SharedPref.read("GPS_COUNTRY", "");
                            // A country change stores the new name and code and restarts the
                            // cookie window in sendLocation by setting GPS_SENT_COUNT to 1.
                            if (!address.getCountryName().equals(lastCountry)) {
                                SharedPref.write("GPS_COUNTRY", address.getCountryName());
                                SharedPref.write("GPS_COUNTRY_CODE", address.getCountryCode());
                                SharedPref.write("GPS_SENT_COUNT", 1);
                            }
                            Log.i("getLocation()  locat:", address.getCountryName() + " k " + address.getCountryCode());
                        }
                        Log.i("New Updated Location:", lat + "," + lon);
                        return lat + "," + lon;
                    } else {
                        Log.i("New Updated Location:", "NULL");
                    }
                } else {
                    Log.i("New Updated Location:", "FAIL");
                    // Provider unavailable: the non-cancellable location-off dialog is shown and
                    // "0,0" is returned.
                    showEnableLocation();
                }
                return "0,0";
            }
        }
        return "0,0";
    }

    /**
     * Sets country and code cookies for the current mirror URL. With null arguments, string
     * concatenation turns the values into the text null.
     */
    private void setCookie(final String cnName, final String cnCode) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(urls[urlIndex], "country=" + cnName);
        cookieManager.setCookie(urls[urlIndex], "code=" + cnCode);
        Log.i("TERMIN:", "setCookie successful country " + cnName + " code " + cnCode);
    }

    //Слушатель локации
    private BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver() {

        // Only the providers-changed action is handled, and only with location permission; the GPS
        // provider state is forwarded to onProviderEnabled or onProviderDisabled.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                boolean isGpsProviderEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (check_permission(loc_perm)) {
                    if (isGpsProviderEnabled) {
                        MainActivity.this.onProviderEnabled("");
                    } else {
                        MainActivity.this.onProviderDisabled("");
                        Log.i(getClass().getName(), "gpsSwitchStateReceiver.onReceive() location disabled ");
                    }
                }
            }
        }
    };

    private void showToast() {
        Toast.makeText(getApplicationContext(), "Пожалуйста, подождите идет подключение...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives package installer status for an update install. A pending user action launches the
     * system confirmation intent from the extras; success and all other codes end in a toast, the
     * latter showing the code and the message.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            String intentAction = intent.getAction();
            if (UpdateActivity.ACTION_INSTALL_COMPLETE.equals(intentAction)) {
                int returnCode = extras.getInt(PackageInstaller.EXTRA_STATUS);
                String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
                // A missing status message is replaced so the toast text does not contain null.
                if (message == null) {
                    message = "";
                }
                Log.i("tag", "PackageInstallerCallback: status= " + returnCode
                        + ", message = " + message
                );
                switch (returnCode) {
                    case PackageInstaller.STATUS_PENDING_USER_ACTION : {
                        Intent intentUserAction = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        startActivity(intentUserAction);
                        return;
                    }
                    case PackageInstaller.STATUS_SUCCESS : {
                        Toast.makeText(getApplicationContext(), "Приложение успешно обновлено.", Toast.LENGTH_LONG).show();
                        break;
                    }
                    default: {
                        Toast.makeText(
                                getApplicationContext(),
                                "Автоматически невозможно обновить, код "
                                        + returnCode + " сообщение " + message,
                                Toast.LENGTH_LONG).show();
                        Log.i("tag", "Install failed.");
                    }
                }
            }
        }
    };

    private void loadLink() {
        // a redirect goes into the mirror's address, so the mirror is loaded first
        initUrlConnection();
        // onNewIntent returns early unless the launch intent carries REDIRECT_URL and the WebView
        // already reports a URL.
        onNewIntent(getIntent());
    }

    /**
     * Without a network it shows the connection error. Otherwise it loads the last working mirror
     * when the saved index is valid; a saved index past the end of urls is reset to -1 and loading
     * starts at urlIndex. For example, with three mirrors a saved 5 is reset and urls[urlIndex] is
     * loaded, which is urls[0] in a new activity.
     */
    private void initUrlConnection() {
        if (!checkInternetConnection(this)) {
            final String errText = getResources().getString(R.string.check_internet);
            showConnectionErr(errText);
        } else {
            final int lastIndex = SharedPref.read("URL_INDEX", -1); // Last working URL_INDEX
            Log.d("last working index", String.valueOf(lastIndex));
            if (lastIndex > -1 && lastIndex <= urls.length - 1) {
                // Last time worked
                urlIndex = lastIndex;
                webView.loadUrl(urls[lastIndex]);
            } else {
                if (lastIndex > urls.length - 1) {
                    // urls changed?
                    SharedPref.write("URL_INDEX", -1);
                }
                webView.loadUrl(urls[urlIndex]);
            }
        }
    }

    private boolean checkInternetConnection(Activity ourActivity) {
        ConnectivityManager check = (ConnectivityManager) ourActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network counts as usable only when there is an active network that reports itself both
        // available and connected.
        return check.getActiveNetworkInfo() != null
                && check.getActiveNetworkInfo().isAvailable()
                && check.getActiveNetworkInfo().isConnected();
    }

    private void sendLocation(final String aUrl) {
        // Nothing is done unless the user is logged in, as set by registerUserId and cleared by
        // unregisterUserId.
        if (SharedPref.read("USER_LOGGED", 0) > 0L) {

            CookieSyncManager.getInstance().sync();
            // Cookies are first overwritten with null values, so the country only reaches the
            // mirror while the counter window below is open.
            setCookie(null, null);

            int sentCount = SharedPref.read("GPS_SENT_COUNT", 0);
            Log.d(TAG, "onPageFinished GPS_SENT_COUNT " + sentCount);
            // Counter values 1 to 3 are advanced and set the cookies, so a reset to 1 sends the
            // country on the next three page starts (1→2, 2→3, 3→4); at 4 or at 0 nothing more is
            // sent.
            if (sentCount > 0 && sentCount < 4) {
                sentCount++;
                SharedPref.write("GPS_SENT_COUNT", sentCount);
                Log.i("New sentCount Location:", String.valueOf(sentCount));
                String cName = SharedPref.read("GPS_COUNTRY", null);
                String cCode = SharedPref.read("GPS_COUNTRY_CODE", null);

                if (cName != null) {
                    setCookie(cName, cCode);
                }
            }
        }
    }

    private void subscribeToFcmTopics() {
        // Topic names come from the topics resource array; each subscription is requested
        // asynchronously and its result is not checked.
        for (String topic: getResources().getStringArray(R.array.topics)) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        System.out.println("checksssss ");
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(REDIRECT_URL) || webView.getUrl() == null) {
            return;
        }
        String redirectURL = extras.getString(REDIRECT_URL);
        String extra = webView.getUrl().replace("?", redirectURL.concat("?"));
        System.out.println("REDIRECT_URL " + redirectURL + "  ext " + extra);
        webView.loadUrl(extra);
    }

    private void askLocationPermission() {
        // Asks only when location is enabled in ConstWebView and not yet granted; getGps and
        // getLocation call this, so either can raise a prompt.
        if (ConstWebView.ASWP_LOCATION) {
            if (!check_permission(loc_perm)) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, loc_perm);
            }
        }
    }

    // Проверки разрешений пользователя
    public boolean check_permission(int permission) {
        // Selector 1 checks fine location, 2 external storage writing and 3 the camera; any other
        // value returns false.
        switch (permission) {
            case 1:
                return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
            case 2:
                return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
            case 3:
                return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED;
            default:
                return false;
        }
    }

    /**
     * Requests whichever of the storage and camera permissions are missing, in a single prompt;
     * read storage is always asked together with write storage. When both are granted, nothing is
     * requested.
     */
    public void get_file() {
        String[] perms = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};
        if (!check_permission(2) && !check_permission(3)) {
            ActivityCompat.requestPermissions(this, perms, file_perm);
        } else if (!check_permission(2)) {
            String[] p = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, p, file_perm);
        } else if (!check_permission(3)) {
            String[] p = new String[]{
                    Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, p, file_perm);
        }
    }

    /**
     * Creates an empty .jpg in the public Pictures directory for the camera to write into;
     * createTempFile adds a unique part between the prefix and the suffix.
     */
    @SuppressLint("SimpleDateFormat")
    private File create_image() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String imageFileName = "file_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i("termin:", "onLocationChanged");
        Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() > 0) {
                for (Address address : addresses) {
                    Log.d("GGGGGG-TP", String.valueOf(address.getCountryName()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        gps = getGps();
        gps.setLocation(location);
        getLocation();

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        Log.i("termin:", "onProviderEnabled");
        if (alert != null) {
            alert.setCancelable(true);
            alert.cancel();
        }
        gps = null;
        getLocation();
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.i("termin:", "onProviderDisabled");
        showSettingsAlert();
    }

    /**
     * The dialog is built once, so later calls show the message of the first call. Its only button
     * finishes this activity and starts a new one with CLEAR_TOP, which runs mirror selection
     * again.
     */
    private void showConnectionErr(String errMessage) {
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Ошибка соединения");      // заголовок
            alertDialog.setMessage(errMessage); // сообщение
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Попробуйте еще раз",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                            Intent intent = new Intent(MainActivity.this.getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            MainActivity.this.startActivity(intent);
                        }
                    });
        }
        // Guarded so repeated errors, such as from several failing pages, do not show the same
        // dialog twice.
        if (!alertDialog.isShowing()) {
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }



    //Окно Предупреждения о выключенном GPS
    public void showEnableLocation() {

        // The dialog has no buttons and cannot be cancelled; it closes only through
        // onProviderEnabled or onPause.
        if (alert == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.settingDialog);
            builder.setTitle("Локация отключена");
            builder.setMessage("Для дальнейшего использования рекомендуется включить локацию.");
            alert = builder.create();
        }
        alert.setCancelable(false);
        alert.show();
    }

    public void showSettingsAlert() {
        // Built once; Settings opens the system location settings and Later only dismisses the
        // dialog.
        if (alertSettings == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // Define title of the popup window
            alertDialog.setTitle("Локация отключена");

            // Define text of this popup window
            alertDialog.setMessage("Вы разрешили доступ к локации, пожалуйста включите ее в настройках.");

            // Define settings button
            alertDialog.setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    //  Select location settings
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    MainActivity.this.startActivity(intent);
                }
            });

            // Define cancel button
            alertDialog.setNegativeButton("Позже", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    dialog.dismiss();
                }
            });

            // Create dialog
            alertSettings = alertDialog.create();
        }
        alertSettings.setCancelable(false);
        alertSettings.show();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // history.
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void checkNewVersion() {
        // Runs on every resume until showWebView marks the updater as finished. Without a network
        // the error dialog is shown, but the check still starts.
        if (!isUpdaterFinished) {
            if (!checkInternetConnection(this)) {
                showConnectionErr("Проверьте подключение к интернету и попробуйте снова.");
            }
            findViewById(R.id.parent).setVisibility(View.VISIBLE);
            updater.check(urlUpdater);
        }
    }

    @Override
    public void hideWebView() {
        runOnUiThread(() -> {
            findViewById(R.id.parent).setVisibility(View.GONE);
            isUpdaterFinished = false;
        });
    }

    @Override
    public void showWebView() {
        runOnUiThread(() -> {
            findViewById(R.id.parent).setVisibility(View.VISIBLE);
            isUpdaterFinished = true;
            checkPermissionLocation();
        });
    }

    //Get ID from  Firebase
    private void getFcmInstallationId(final long userId, final String fidType) {
        // Retrieve Firebase Installation ID
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
            // On success the ID goes to fidOnLogin for sign-in or to installationId for sign-up;
            // any other type string is ignored. On failure the user id and type are stored, and
            // retryOnFidErrors repeats the report on the next resume.
            if (task.isSuccessful()) {
                Log.i("Installations", "Installation ID: " + task.getResult());
                switch (fidType) {
                    case "FID_TYPE_SIGN_IN":
                        OkService.getInstance(getApplicationContext()).fidOnLogin(userId, task.getResult());
                        break;
                    case "FID_TYPE_SIGN_UP":
                        OkService.getInstance(getApplicationContext()).installationId(userId, task.getResult());
                        break;
                }
            } else {
                Log.i("Installations", "Unable to get Installation ID");
                // DO RESCHEDULE. STORE UID
                SharedPref.write("FID_USER_ID", userId);
                SharedPref.write("FID_FAILURE", fidType);
            }
        });
    }

    private void retryOnFidErrors() {
        // A stored user id above 0 means an earlier report failed; it is retried with the stored
        // type, or the sign-up type if none was stored. Otherwise OkService's own retry runs.
        if (SharedPref.read("FID_USER_ID", 0L) > 0L) {
            String fidFailure = SharedPref.read("FID_FAILURE", null);
            if (fidFailure != null) {
                getFcmInstallationId(SharedPref.read("FID_USER_ID", 0L), fidFailure);
            } else {
                getFcmInstallationId(SharedPref.read("FID_USER_ID", 0L), "FID_TYPE_SIGN_UP");
            }
        } else {
            OkService.getInstance(getApplicationContext()).retryFid();
        }
    }
}
