/*
 * Asks a server whether a newer build exists and, if so, shows a non-cancellable dialog whose
 * button opens UpdateActivity with the returned APK URL. One shared instance is used, and init
 * must be called with an activity and a WebViewListener before check, since check reads the
 * version code through that activity and its callbacks use the listener and the dialog init
 * builds. check sends the request asynchronously with OkHttp. An update URL in the JSON reply
 * hides the web view and shows the dialog on the UI thread, while failed requests, empty bodies
 * and replies without a URL ask the listener to show the web view.
 */
package tj.formula55.global.updater;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tj.formula55.global.R;
import tj.formula55.global.bridges.WebViewListener;

public class UpdaterChecker {


    /**
     * Created eagerly, so newInstance always returns this same object; calling init on it replaces
     * the activity, listener and dialog from any earlier call.
     */
    private static UpdaterChecker instance = new UpdaterChecker();

    private OkHttpClient okHttpClient = new OkHttpClient();
    private static final Moshi MOSHI = new Moshi.Builder().build();

    private static final JsonAdapter<UpdateModel> UPDATE_MODEL_JSON_ADAPTER = MOSHI.adapter(UpdateModel.class);

    private AlertDialog updateDialog;
    private Activity context;
    private WebViewListener listener;
    /**
     * APK URL from the latest reply, set on the UI thread just before the dialog is shown and read
     * when its button is pressed.
     */
    private String urlNewVer;

    public static UpdaterChecker newInstance() {
        if (instance == null) {
            instance = new UpdaterChecker();
        }
        return instance;
    }

    public void init(Activity context, WebViewListener listener) {
        this.context = context;
        this.listener = listener;
        // The dialog cannot be cancelled and has only a positive button, so it stays until the
        // user taps it and starts the update.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.settingDialog);
        builder.setCancelable(false);
        builder.setMessage(context.getString(R.string.new_update_available))
                .setPositiveButton("\u0421\u043e\u0433\u043b\u0430\u0441\u0435\u043d", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = UpdateActivity.createIntent(UpdaterChecker.this.context, urlNewVer);
                        UpdaterChecker.this.context.startActivity(intent);

                    }
                });
        this.updateDialog = builder.create();
    }


    public void check(String url) {
        int versionCode = getAppVerCode(context);
        // 0 means the package info could not be read; then no request is made and the listener is
        // not called.
        if (versionCode == 0) {
            return;
        }
        // the "versionCode" placeholder in the url is replaced by the installed version code
        String checkUrl = url.replace("versionCode", String.valueOf(versionCode));
        System.out.println(" UPDATER URLLLLLLLLLLLLLLL " + checkUrl);

        Request request = new Request.Builder()
                .url(checkUrl)
                .header("User-Agent", "Android55F")
                .build();


        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.showWebView();
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {

                    ResponseBody responseBody = response.body();
                    // exhausted() checks that bytes remain before Moshi parses the body straight
                    // from the stream.
                    if (responseBody != null && !responseBody.source().exhausted()) {
                        UpdateModel updateModel = UPDATE_MODEL_JSON_ADAPTER.fromJson(responseBody.source());
                        if (updateModel != null && updateModel.getData().getURL() != null) {
                            System.out.println(updateModel.getData().getURL());
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.hideWebView();
                                    urlNewVer = updateModel.getData().getURL();
                                    // Repeated checks while the dialog is open only update
                                    // urlNewVer, which the button reads when pressed.
                                    if (!updateDialog.isShowing()) {//Диалог ещё не показан
                                        updateDialog.show();
                                    }
                                }
                            });


                        } else {
                            listener.showWebView();
                        }

                    } else {
                        listener.showWebView();
                    }

                } else {
                    listener.showWebView();
                }
                // Closing the response releases its connection; it is reached on every branch that
                // does not throw.
                response.close();
            }
        });
    }

    /**
     * Returns this package's versionCode, or 0 when the package info lookup fails.
     */
    private int getAppVerCode(Activity context) {
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pinfo != null ? pinfo.versionCode : 0;
    }
}
