/*
 * Reports push-token and installation-id events to a server as asynchronous GET requests whose URL
 * comes from a string resource with the word method swapped for the event name. Each call either
 * builds a fresh URL or, given a non-positive user id (or, for the changed and new events, a null
 * token), resends the URL saved by the last failure. Failures store an event type and the full URL
 * under FCM_ or FID_ keys in SharedPref, successes clear them, so retryIfFailed and retryFid
 * replay only the latest failed request. Successful changed and new calls also store TOKEN, and
 * new also stores UID; later calls read both.
 */
package tj.formula55.global.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.UrlQuerySanitizer;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import tj.formula55.global.R;
import tj.formula55.global.pref.SharedPref;

public class OkService {
    /**
     * Created on the first getInstance call and kept for the process; it holds no per-request
     * state, so all shared state lives in SharedPref.
     */
    private static OkService singletonInstance;

    /**
     * The four values the token callbacks write to FCM_FAILURE and retryIfFailed matches.
     */
    public static final String[] failedTypes ={
            "login",
            "changed",
            "new",
            "logout"
    };
    private Context context;

    private OkService(Context context){
        this.context = context;
    }



    /**
     * Lazily creates the instance from the first caller's context, reduced to the application
     * context so the singleton does not keep a screen alive; later context arguments are ignored.
     */
    public static OkService getInstance(Context context) {
        if (singletonInstance == null)
            singletonInstance = new OkService(context.getApplicationContext());
        return singletonInstance;
    }


    /**
     * Replays the last failed token request: the zero and null arguments make each method fall
     * back to FCM_FAILED_URL. With no saved failure or an unknown type it does nothing.
     */
    public void retryIfFailed() {
        String failure = SharedPref.read("FCM_FAILURE", null);

        if(failure!=null) {
            switch (failure) {
                case "login":
                    tokenLogin(0L, null);
                    break;
                case "changed":
                    // Still goes through tokenUpdated's early check, so the replay only happens
                    // when UID holds a positive id.
                    tokenUpdated(null, 0L);
                    break;
                case "new":
                    tokenNew(0L, null);
                    break;
                case "logout":
                    tokenLogout(0L);
                    break;
            }
        }

    }


    /**
     * Sends the login event; a positive userId builds a new URL, anything else resends the saved
     * one. platform is the fixed 3 and version is the app versionName.
     */
    public void tokenLogin(long userId, String oldToken){
        // HttpUrl.parse returns null unless the resource, after replace, is a valid http or https
        // URL, so the resource must keep that form; replace swaps every occurrence, e.g. a path
        // ending /method/x becomes /login/x.
        String  url = userId>0 ? HttpUrl.parse(context.getString(R.string.fcm_url)
                .replace("method", "login"))
                .newBuilder()
                .addQueryParameter("userId", String.valueOf(userId))
                .addQueryParameter("oldToken", oldToken)
                .addQueryParameter("platform", String.valueOf(3))
                .addQueryParameter("version", getAppVerCode())
                .build()
                .toString()
                : SharedPref.read("FCM_FAILED_URL", null);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue returns at once; the callbacks run later on an OkHttp worker thread, so the
        // outcome is visible only through SharedPref.
        OkHttpSingleton.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Type and URL are written together, so a retry finds the URL that failed; a later
                // failure of any token call overwrites both.
                SharedPref.write("FCM_FAILURE", "login");
                SharedPref.write("FCM_FAILED_URL", call.request().url().toString());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                        // Closing first releases the connection; the status code stays readable
                        // afterwards.
                        response.close();
                        if(response.isSuccessful()){
                            SharedPref.write("FCM_FAILURE", null);
                            SharedPref.write("FCM_FAILED_URL", null);
                        }else{
                            // A non-2xx reply is stored for retry exactly as a network error is.
                            onFailure(call, new IOException());
                        }
                    }
        });
    }

    /**
     * Reports a token change for the user; an unchanged token or a missing UID stops it before any
     * request is made.
     */
    public void tokenUpdated(String token, long userId) {
        String oldToken = SharedPref.read("TOKEN", "null");
        Long oldUserId = SharedPref.read("UID", 0L);

        if(oldToken.equals(token) || oldUserId <= 0)
            return; // bloklaymiz, cunki oldin bu token update qilinib bo'lingan yoki hali set qilinmagan

        // Example: with TOKEN abc and UID 5, a call with xyz and 7 sends userId=7, oldUserId=5,
        // token=xyz, oldToken=abc; success then stores TOKEN xyz but leaves UID at 5.
        String  url =
                token!=null ?
                HttpUrl.parse(context.getString(R.string.fcm_url)
                        .replace("method", "changed"))
                        .newBuilder()
                        .addQueryParameter("userId", String.valueOf(userId))
                        .addQueryParameter("oldUserId", String.valueOf(oldUserId))
                        .addQueryParameter("token", token)
                        .addQueryParameter("oldToken", oldToken)
                        .addQueryParameter("platform", String.valueOf(3))
                        .addQueryParameter("version", getAppVerCode())
                        .build()
                        .toString()
                        :
                        SharedPref.read("FCM_FAILED_URL", null);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // On replay the token is recovered from the saved URL so the success handler can still
        // store it; unregistered parameters must be allowed, or the sanitizer would drop token.
        if(token==null) {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(url);
            token = sanitizer.getValue("token");
        }
        // The copy is needed because the anonymous callback can only capture effectively final
        // locals, and token is reassigned above.
        final String finalToken = token;

        OkHttpSingleton.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                SharedPref.write("FCM_FAILURE", "changed");
                SharedPref.write("FCM_FAILED_URL", call.request().url().toString());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                        response.close();
                        if(response.isSuccessful()){
                            SharedPref.write("TOKEN", finalToken);
                            SharedPref.write("FCM_FAILURE", null);
                            SharedPref.write("FCM_FAILED_URL", null);
                        }else{
                            onFailure(call, new IOException());
                        }
                    }
        });
    }

    /**
     * Registers a new token; a null token resends the saved URL. Success stores both TOKEN and
     * UID, which tokenUpdated and tokenLogout read later.
     */
    public void tokenNew(long userId, String token){
        String  url =
                token!=null ?
                HttpUrl.parse(context.getString(R.string.fcm_url)
                        .replace("method", "new"))
                        .newBuilder()
                        .addQueryParameter("userId", String.valueOf(userId))
                        .addQueryParameter("platform", String.valueOf(3))
                        .addQueryParameter("version", getAppVerCode())
                        .addQueryParameter("token", token)
                        .build()
                        .toString()
                        :
                        SharedPref.read("FCM_FAILED_URL", null);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        if(token==null) {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(url);

            token = sanitizer.getValue("token");
            // The saved URL must carry a numeric userId, since Long.parseLong rejects a missing or
            // non-numeric value with NumberFormatException.
            userId = Long.parseLong(sanitizer.getValue("userId"));
        }
        // Both copies exist because userId and token may be reassigned above and the callback
        // needs effectively final values.
        final long finalUserId = userId;
        final String finalToken = token;

        OkHttpSingleton.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                SharedPref.write("FCM_FAILURE", "new");
                SharedPref.write("FCM_FAILED_URL", call.request().url().toString());
            }

            @Override
            public void onResponse(Call call, final Response response) {
                        response.close();
                        if(response.isSuccessful()){
                            SharedPref.write("TOKEN", finalToken);
                            SharedPref.write("UID", finalUserId);
                            SharedPref.write("FCM_FAILURE", null);
                            SharedPref.write("FCM_FAILED_URL", null);
                        }else{
                            onFailure(call, new IOException());
                        }
            }
        });
    }

    /**
     * Reports logout with the stored TOKEN as oldToken, or an empty value if none is stored; a
     * non-positive userId resends the saved URL.
     */
    public void tokenLogout(long userId){
        String  url = userId>0 ? HttpUrl.parse(context.getString(R.string.fcm_url)
                .replace("method", "logout"))
                .newBuilder()
                .addQueryParameter("userId", String.valueOf(userId))
                .addQueryParameter("oldToken", SharedPref.read("TOKEN", ""))
                .build()
                .toString()
                : SharedPref.read("FCM_FAILED_URL", null);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        OkHttpSingleton.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                SharedPref.write("FCM_FAILURE", "logout");
                SharedPref.write("FCM_FAILED_URL", call.request().url().toString());
                    e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                        response.close();
                        // There is no else branch here: a non-2xx reply leaves FCM_FAILURE and
                        // FCM_FAILED_URL as they were, so any earlier failure stays queued.
                        if(response.isSuccessful()){
                            SharedPref.write("FCM_FAILURE", null);
                            SharedPref.write("FCM_FAILED_URL", null);
                        }
            }
        });
    }

    /**
     * Returns versionName, not versionCode, falling back to "android none" if the lookup of this
     * app's own package fails.
     */
    public String getAppVerCode() {
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pinfo!=null ? pinfo.versionName : "android none";
    }

    /**
     * Same lookup as getAppVerCode; only the fallback differs, an empty string.
     */
    public String getAppVerName() {
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pinfo!=null ? pinfo.versionName : "";
    }


    /**
     * Registers installation id fId for a user under the fid_url resource, with the same
     * fresh-or-replay rule as tokenLogin but its own FID_ keys, so token and installation-id
     * failures are tracked apart.
     */
    public void installationId(long userId, String fId){
        String  url = userId>0 ? HttpUrl.parse(context.getString(R.string.fid_url)
                .replace("method", "register"))
                .newBuilder()
                .addQueryParameter("userId", String.valueOf(userId))
                .addQueryParameter("fId", fId)
                .build()
                .toString()
                : SharedPref.read("FID_FAILED_URL", null);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        OkHttpSingleton.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.i("OkHttpSingleton ", "onFailure installationId");
                // Marks this as a sign-up failure so retryFid calls installationId again.
                SharedPref.write("FID_FAILURE", "FID_TYPE_SIGN_UP");
                SharedPref.write("FID_FAILED_URL", call.request().url().toString());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                response.close();
                Log.i("OkHttpSingleton ", "onResponse installationId");
                if(response.isSuccessful()){
                    Log.i("OkHttpSingleton ", "onResponse OK installationId");
                    SharedPref.write("FID_FAILURE", null);
                    SharedPref.write("FID_FAILED_URL", null);
                    // Success also resets FID_USER_ID to 0.
                    SharedPref.write("FID_USER_ID", 0L);
                }else{
                    onFailure(call, new IOException());
                }
            }
        });
    }


    /**
     * Replays the last failed installation-id request by its type; zero and null arguments select
     * FID_FAILED_URL, and an absent or unknown type does nothing.
     */
    public void retryFid() {
        String failure = SharedPref.read("FID_FAILURE", null);
        if(failure!=null) {
            switch (failure) {
                case "FID_TYPE_SIGN_UP":
                    installationId(0L, null);
                    break;
                case "FID_TYPE_SIGN_IN":
                    fidOnLogin(0L, null);
                    break;
            }
        }
    }




    /**
     * Reports the installation id at login; it differs from installationId only in the login
     * method name and the FID_TYPE_SIGN_IN failure type.
     */
    public void fidOnLogin(long userId, String fId){
        String  url = userId>0 ? HttpUrl.parse(context.getString(R.string.fid_url)
                .replace("method", "login"))
                .newBuilder()
                .addQueryParameter("userId", String.valueOf(userId))
                .addQueryParameter("fId", fId)
                .build()
                .toString()
                : SharedPref.read("FID_FAILED_URL", null);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        OkHttpSingleton.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                SharedPref.write("FID_FAILURE", "FID_TYPE_SIGN_IN");
                SharedPref.write("FID_FAILED_URL", call.request().url().toString());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                response.close();
                if(response.isSuccessful()){
                    SharedPref.write("FID_FAILURE", null);
                    SharedPref.write("FID_FAILED_URL", null);
                    SharedPref.write("FID_USER_ID", 0L);
                }else{
                    onFailure(call, new IOException());
                }
            }
        });
    }
}
