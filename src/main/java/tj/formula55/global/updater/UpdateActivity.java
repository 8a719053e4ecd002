/*
 * Downloads an APK from the URL passed in the intent into the app's external files folder, then
 * launches the system installer for it. onCreate prepares one download request whose status
 * listener drives the progress bar, the text and the two buttons. The download button's handler
 * clears old files and queues that request, and it is fired once at the end of onCreate so the
 * download starts at once. When the download completes the installer opens, and the install button
 * stays for further tries. isGoBackBlocked, updated by the listener, decides in onKeyDown whether
 * back leaves the screen.
 */
package tj.formula55.global.updater;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;

import tj.formula55.global.R;

public class UpdateActivity extends AppCompatActivity {

    private static final String TAG = "UpdateActivity -";
    /**
     * Intent extra key holding the APK URL; createIntent sets it and onCreate reads it.
     */
    public static final String ARG_UPDATE = "tj.formula55.global.updater.UpdateActivity.URL";


    /**
     * Create an intent for this activity
     *
     * @param context    <br>Context - Activity Context
     * @param urlToApp   <br>Url of an APK to update
     * @return Intent for this activity
     */
    public static Intent createIntent(Context context, String urlToApp) {
        Intent updateIntent = new Intent(context, UpdateActivity.class);
        updateIntent.putExtra(ARG_UPDATE, urlToApp);
        return updateIntent;
    }

    protected ProgressBar mProgress;

    Button mDownload;
    Button mInstall;
    protected TextView mProgressTxt;
    /**
     * True while a download is running; onKeyDown consumes back presses while it is set.
     */
    Boolean isGoBackBlocked = false;

    private ThinDownloadManager downloadManager;
    /**
     * Id the manager returned when the request was queued; listener callbacks for any other id
     * leave the views alone.
     */
    int downloadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        //                Отключить кнопку назад
        isGoBackBlocked = true;
//                Ссылка на APK файл
        final String url = getIntent().getStringExtra(ARG_UPDATE);
        //Views
        mDownload = findViewById(R.id.button1);
        mInstall = findViewById(R.id.button2);
        mProgressTxt = findViewById(R.id.progressTxt1);
        mProgress = findViewById(R.id.progress1);

        mProgress.setMax(100);
        mProgress.setProgress(0);

        //Download Manager
        downloadManager = new ThinDownloadManager(1);

        // Files go to the app-specific external folder, named by System.nanoTime() so each run
        // writes a new file; the download button empties this folder before queueing.
        File downloadsDirectory = getExternalFilesDir("");

        Uri downloadUri = Uri.parse(url);
        // The destination is a bare path with no scheme, so its string form is that same path,
        // which installAPK turns back into a File.
        Uri destinationUri = Uri.parse(downloadsDirectory + "/" + System.nanoTime() + ".apk");

        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDownloadContext("Download1") //Optional
                .setDownloadResumable(true)
                .setStatusListener(new DownloadStatusListenerV1() {
                    @Override
                    public void onDownloadComplete(final DownloadRequest request) {
                        int id = request.getDownloadId();
                        if (id == downloadId) {
                            mProgressTxt.setText("\u0413\u043e\u0442\u043e\u0432\u043e!");
                            // The installer opens at once, and the install button is kept so the
                            // user can open it again, for example after allowing unknown sources.
                            installAPK(request.getDestinationURI().toString());
                            mInstall.setVisibility(View.VISIBLE);
                            mDownload.setVisibility(View.GONE);
                            mInstall.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    installAPK(request.getDestinationURI().toString());
                                }
                            });

                        }
//                Разблокировать кнопку назад
                        isGoBackBlocked = false;
                    }

                    @Override
                    public void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage) {
                        int id = request.getDownloadId();
                        if (id == downloadId) {
                            mInstall.setVisibility(View.GONE);
                            mDownload.setVisibility(View.VISIBLE);
                            mProgressTxt.setText(" Failed: ErrorCode " + errorCode + ", " + errorMessage);
                            mProgress.setProgress(0);
                        }
//                Разблокировать кнопку назад
                        isGoBackBlocked = false;
                    }

                    @Override
                    public void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {
                        int id = request.getDownloadId();

                        // Each progress call shows the percentage and a byte count, and hides both
                        // buttons while bytes arrive.
                        int status = downloadManager.query(id);

                        if (id == downloadId) {
                            mProgressTxt.setText(progress + "%  " + getBytesDownloaded(progress, totalBytes));
                            mProgress.setProgress(progress);
                            mDownload.setVisibility(View.GONE);
                            mInstall.setVisibility(View.GONE);
                        }
//                Если загрузка не найдена (статус 64), снова показать кнопку загрузки
                        if (status == ThinDownloadManager.STATUS_NOT_FOUND) {
                            mDownload.setVisibility(View.VISIBLE);

                        }
//                Заблокировать кнопку назад
                        isGoBackBlocked = true;
                    }
                });

        // Old files are deleted first, then the prepared request is queued only when the manager
        // no longer knows downloadId, so repeated taps do not add a second copy of a running
        // download.
        mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
//                очистить загруженные файлы
                removeInternalFiles();
                mDownload.setVisibility(View.GONE);


//                очистить загруженные файлы
                removeInternalFiles();

                int status = downloadManager.query(downloadId);
//                статус 64 - загрузки нет в очереди, добавить её
                if (status == ThinDownloadManager.STATUS_NOT_FOUND) {
                    downloadId = downloadManager.add(downloadRequest);
                }
            }
        });
        // A simulated tap so the download starts as soon as the screen opens.
        mDownload.performClick();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is created per activity in onCreate and released with it here.
        downloadManager.release();
    }

    private void removeInternalFiles() {
        // Deletes each entry directly inside the external files folder, which removes APKs left by
        // earlier runs.
        File f = new File(getExternalFilesDir("").getPath());
        File[] files = f.listFiles();
        if (files.length > 0) {
            for (File file : files) {
                if (file.exists()) {
                    file.delete();
                }
            }
        }

    }


    /**
     * Before launching the installer it asks, where needed, for the unknown-sources setting and
     * the storage permissions; these requests return at once, so the install intent is sent in the
     * same call, and the install button allows another try once they are granted.
     */
    void installAPK(String filePath) {
//        Проверить устройство после Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
//        Проверка на неизвестные источники
            boolean isPermAllowed = getPackageManager().canRequestPackageInstalls();
            if (!isPermAllowed) {
                // Opens this app's own unknown-sources page, identified by a package: URI.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .setData(Uri.parse(String.format("package:%s", getPackageName()))), 1234);
            }


        }

//        запросить разрешение
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
        File f = new File(filePath);
        if (f.exists()) {
            // The APK MIME type makes the system package installer handle the intent;
            // FLAG_GRANT_READ_URI_PERMISSION lets it read the content URI, and NEW_TASK is needed
            // because it starts from the application context.
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uriFromFile(getApplicationContext(), f),
                    "application/vnd.android.package-archive");

            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                getApplicationContext().startActivity(install);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Log.e("TAG", "Error in opening the file!");
            }

        } else {

            Toast.makeText(getApplicationContext(), "installing", Toast.LENGTH_LONG).show();
        }


    }

    Uri uriFromFile(Context context, File file) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return FileProvider.getUriForFile(context, "tj.formula55.rus.provider", file);
        else return Uri.fromFile(file);
    }

    /**
     * Formats downloaded/total with decimal thresholds of 1,000,000 and 1,000 bytes: progress 40
     * of 2,500,000 gives 1,000,000 and 1.0/2.5MB, 50 of 5,000 gives 2.5/5.0Kb, and 50 of 600 gives
     * 300/600. The %.1f format uses the default locale, so the decimal separator may be a comma.
     */
    private String getBytesDownloaded(int progress, long totalBytes) {
        long bytesCompleted = (progress * totalBytes) / 100;
        //Greater than 1 MB
        if (totalBytes >= 1000000) {
            return (String.format("%.1f", (float) bytesCompleted / 1000000) + "/" + String.format("%.1f", (float) totalBytes / 1000000) + "MB");
        }
        if (totalBytes >= 1000) {
            return (String.format("%.1f", (float) bytesCompleted / 1000) + "/" + String.format("%.1f", (float) totalBytes / 1000) + "Kb");

        } else {
            return (bytesCompleted + "/" + totalBytes);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


//    Отключить кнопку назад
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the key, so back does nothing while a download runs; otherwise
        // the activity finishes itself and returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isGoBackBlocked) {
                this.finish();
            }
            return isGoBackBlocked; //Кнопка назад. true - блокирует кнопку, false - включает
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    private static final String PACKAGE_INSTALLED_ACTION = "tj.formula55.global.updater.UpdateActivity.SESSION_API_PACKAGE_INSTALLED";

    public final static String ACTION_INSTALL_COMPLETE = "tj.formula55.global.updater.UpdateActivity.INSTALL_COMPLETE";

}
