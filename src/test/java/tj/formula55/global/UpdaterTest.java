/*
 * Robolectric tests of the update path. At launch MainActivity asks the backend for the version
 * and either shows the app or hides it behind an update dialog. Agreeing opens UpdateActivity,
 * which downloads the file with progress and offers it to the installer through the FileProvider.
 * The tests pass 2 to startBackend as a newer version and 1 as the current one. Plain HttpServer
 * instances stand in for a backend that fails, stays silent or answers slowly.
 */
package tj.formula55.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import tj.formula55.global.updater.UpdateActivity;

public class UpdaterTest extends AppCase {
    private static final String ACTION_INSTALL_COMPLETE = "tj.formula55.global.updater.UpdateActivity.INSTALL_COMPLETE";

    /**
     * A temporary file of 5000 zero bytes; its size is checked again after it comes back through
     * the content resolver.
     */
    private Path apk() throws Exception {
        Path apk = Files.createTempFile("formula55", ".apk");
        Files.write(apk, new byte[5000]);
        return apk;
    }

    /**
     * The app counts as shown when the parent view is visible.
     */
    private static boolean appShown(MainActivity main) {
        return main.findViewById(R.id.parent).getVisibility() == View.VISIBLE;
    }

    @Test
    public void newerVersionHidesTheAppBehindTheUpdateDialog() throws Exception {
        startBackend(apk(), 2);
        MainActivity main = launch();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(appShown(main));
        assertEquals(main.getString(R.string.new_update_available),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void noNewerVersionOrNoAnswerShowsTheApp() throws Exception {
        startBackend(apk(), 1);
        MainActivity current = launch();
        // The request carries the installed version, 1, and an equal version brings no dialog.
        await(() -> backend.requests.contains("/update?version=1"));
        settle();
        assertTrue(appShown(current));
        assertNull(ShadowDialog.getLatestDialog());

        // With the backend stopped the check gets no answer, and the location permission request
        // shows that the check still ended and the app went on.
        backend.stop();
        MainActivity unanswered = launch();
        // the app goes on to ask for the location once the check is over
        await(() -> shadowOf(unanswered).getLastRequestedPermission() != null);
        assertTrue(appShown(unanswered));

        // an error status or an empty answer ends the check the same way
        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 18555), 0);
        plain.start();
        try {
            // Status 500, then 200 with no body, must each let the app go on. The handler is made
            // again on each pass because it captures that status. It is removed afterwards because
            // createContext throws for a path already in use.
            for (int status : new int[]{500, 200}) {
                plain.createContext("/", exchange -> {
                    exchange.sendResponseHeaders(status, -1);
                    exchange.close();
                });
                MainActivity answered = launch();
                await(() -> shadowOf(answered).getLastRequestedPermission() != null);
                plain.removeContext("/");
            }
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void agreeingDownloadsWithProgressThenInstallsThroughTheFileProvider() throws Exception {
        startBackend(apk(), 2);
        MainActivity main = launch();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Agreeing starts UpdateActivity, and building it from that same intent starts the
        // download.
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());

        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        TextView progress = activity.findViewById(R.id.progressTxt1);
        // The done text appears once the download completes, with the bar at 100 and the second
        // button shown.
        await(() -> progress.getText().toString().equals("Готово!"));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress1)).getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button2).getVisibility());

        Intent install = null;
        // Goes through every activity started on the application and keeps the last view intent,
        // the one meant for the installer.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            install = Intent.ACTION_VIEW.equals(next.getAction()) ? next : install;
        }
        // The file is offered as an APK under the provider's content authority.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("tj.formula55.rus.provider", install.getData().getAuthority());
        // Reading the URI gives the 5000 bytes written by apk(), so it points at the downloaded
        // file.
        assertEquals(5000, app.getContentResolver().openInputStream(install.getData()).readAllBytes().length);

    }

    @Test
    public void backIsBlockedWhileDownloadingAndAFailureShowsTheErrorAndTheDownloadButton() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 18556), 0);
        // The handler waits on the latch, holding the download open until the test releases it.
        slow.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        slow.start();
        try {
            Intent update = UpdateActivity.createIntent(app, "http://localhost:18556/app.apk");
            UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
            Button download = activity.findViewById(R.id.button1);
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            // While downloading, back is consumed and the activity stays open.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertFalse(activity.isFinishing());

            answer.countDown();
            // The 404 ends the download: the error code is shown, the download button comes back
            // and the second button stays hidden.
            await(() -> download.getVisibility() == View.VISIBLE);
            assertTrue(((TextView) activity.findViewById(R.id.progressTxt1)).getText().toString().contains("ErrorCode 404"));
            assertEquals(View.GONE, activity.findViewById(R.id.button2).getVisibility());
            // After the failure, back is no longer blocked.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertTrue(activity.isFinishing());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void installStatusBroadcastAsksTheUserOrTellsTheOutcome() {
        MainActivity main = launch();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // When user action is pending, the app starts the intent passed in the extra so the user
        // can confirm.
        app.sendBroadcast(new Intent(ACTION_INSTALL_COMPLETE)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        settle();
        assertEquals(confirm.getAction(), shadowOf(main).getNextStartedActivity().getAction());

        app.sendBroadcast(new Intent(ACTION_INSTALL_COMPLETE).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        settle();
        assertEquals("Приложение успешно обновлено.", ShadowToast.getTextOfLatestToast());

        app.sendBroadcast(new Intent(ACTION_INSTALL_COMPLETE)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE));
        settle();
        // The failure toast shows the status code, 6 for STATUS_FAILURE_STORAGE. No status message
        // extra is sent.
        assertEquals("Автоматически невозможно обновить, код 6 сообщение ", ShadowToast.getTextOfLatestToast());
    }
}
