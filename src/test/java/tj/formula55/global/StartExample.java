package tj.formula55.global;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The phone's part of the start: launches MainActivity as the launcher does, with the backend
 * stand-in already running (see README), and prints what the first screen shows.
 */
public class StartExample extends AppCase {
    @Test
    public void firstScreen() {
        MainActivity main = launch();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("version text:   " + ((TextView) main.findViewById(R.id.appVersion)).getText());
        System.out.println("address loaded: " + shadowOf(webView(main)).getLastLoadedUrl());
        System.out.println("app shown:      " + (main.findViewById(R.id.parent).getVisibility() == View.VISIBLE));
        System.out.println("dialog:         " + (dialog == null ? "none"
                : ((TextView) dialog.findViewById(android.R.id.message)).getText()));
    }
}
