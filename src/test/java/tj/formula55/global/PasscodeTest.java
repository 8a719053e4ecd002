/*
 * Robolectric tests of the passcode lock, driven as a user would drive it. A bridge call asks
 * MainActivity to open the manage screen, digits are tapped on its keypad, and the prompt and the
 * AppLock singleton are checked after each entry. The unlock tests follow MainActivity's lifecycle
 * to see when it puts PasscodeUnlockActivity over itself. They also check what a right code, a
 * wrong code, the back key and a fingerprint do there. A stored passcode has to be set before
 * launch.
 */
package tj.formula55.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import tj.formula55.global.passcodelock.AppLock;
import tj.formula55.global.passcodelock.PasscodeManagePasswordActivity;
import tj.formula55.global.passcodelock.PasscodeUnlockActivity;
import tj.formula55.global.passcodelock.StringUtils;
import tj.formula55.global.pref.SharedPref;

public class PasscodeTest extends AppCase {

    /** Opens the passcode screen that the page's bridge call asked MainActivity for. */
    private PasscodeManagePasswordActivity manageScreen(MainActivity main) {
        // Builds the screen from the intent MainActivity gave to startActivityForResult, so the
        // screen sees the same request the bridge call made. Robolectric records that start but
        // does not create the activity itself.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PasscodeManagePasswordActivity.class, asked).setup().get();
    }

    /**
     * For each character, clicks every key under R.id.keyboard whose label starts with it, so "12"
     * taps 1 and then 2. A character with no key is passed over. Each child must be a TextView
     * with a non-empty label, or the cast or charAt(0) throws.
     */
    private static void type(Activity screen, String digits) {
        ViewGroup keyboard = screen.findViewById(R.id.keyboard);
        for (char digit : digits.toCharArray()) {
            for (int i = 0; i < keyboard.getChildCount(); i++) {
                TextView key = (TextView) keyboard.getChildAt(i);
                if (key.getText().charAt(0) == digit) {
                    key.performClick();
                }
            }
        }
    }

    private static String prompt(Activity screen) {
        return ((TextView) screen.findViewById(R.id.passcodelock_prompt)).getText().toString();
    }

    /**
     * SharedPref is initialised before AppLock stores the passcode, and both happen before launch,
     * so MainActivity starts with the lock already on.
     */
    private MainActivity launchWithPasscode(String passcode) {
        SharedPref.init(app);
        AppLock.getInstance().setPassword(passcode);
        return launch();
    }

    private static void assertUnlockScreenShownOver(Activity activity) {
        assertTrue(started(activity, PasscodeUnlockActivity.class.getName()));
    }

    @Test
    public void turningOnAsksTwiceAndRefusesAMismatch() {
        MainActivity main = launch();
        bridge(main).handlePasscodeOn();
        PasscodeManagePasswordActivity screen = manageScreen(main);

        // Four digits complete a first entry, so the screen asks for the code again.
        type(screen, "1234");
        assertEquals(screen.getString(R.string.passcode_re_enter_passcode), prompt(screen));
        type(screen, "5678");
        // A differing second entry shows the mismatch prompt, keeps the screen open and leaves the
        // lock off.
        assertEquals(screen.getString(R.string.passcode_mismatch), prompt(screen));
        assertFalse(screen.isFinishing());
        assertFalse(AppLock.getInstance().isPasswordLocked());

        // Eight digits are taken as two four-digit entries, the new code and its confirmation.
        type(screen, "12341234");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // What is stored is the MD5 hash of the digits, not the digits.
        assertEquals(StringUtils.getMd5Hash("1234"), SharedPref.read("PASSCODE_HASH", null));
    }

    @Test
    public void turningOffNeedsTheCurrentPasscode() {
        MainActivity main = launchWithPasscode("1234");
        bridge(main).handlePasscodeOff();
        PasscodeManagePasswordActivity screen = manageScreen(main);

        // A wrong current code only changes the prompt, and the lock stays on.
        type(screen, "0000");
        assertEquals(screen.getString(R.string.passcode_wrong), prompt(screen));
        assertTrue(AppLock.getInstance().isPasswordLocked());

        type(screen, "1234");
        assertTrue(screen.isFinishing());
        assertFalse(AppLock.getInstance().isPasswordLocked());
    }

    @Test
    public void changingAsksTheOldPasscodeThenTheNewOneTwice() {
        MainActivity main = launchWithPasscode("1234");
        bridge(main).handleChangePasscode();
        PasscodeManagePasswordActivity screen = manageScreen(main);
        assertEquals(main.getString(R.string.passcode_enter_old_passcode), prompt(screen));

        type(screen, "4321");
        assertEquals(screen.getString(R.string.passcode_wrong), prompt(screen));
        type(screen, "1234");
        assertEquals(screen.getString(R.string.passcode_enter_passcode), prompt(screen));
        // The new code and its confirmation are typed in one go, as when turning the lock on, and
        // afterwards only the new code verifies.
        type(screen, "43214321");
        assertTrue(screen.isFinishing());
        assertTrue(AppLock.getInstance().verifyPassword("4321"));
        assertFalse(AppLock.getInstance().verifyPassword("1234"));
    }

    @Test
    public void unlockScreenComesOnStartAndReturnAndOnlyTheRightCodeOpens() {
        // The activity is built but not set up, so the passcode is stored before onCreate and the
        // first start already shows the lock.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        SharedPref.init(app);
        AppLock.getInstance().setPassword("1234");
        main.setup();
        assertUnlockScreenShownOver(main.get());

        ActivityController<PasscodeUnlockActivity> unlock = Robolectric.buildActivity(PasscodeUnlockActivity.class).setup();
        type(unlock.get(), "9999");
        assertFalse(unlock.get().isFinishing());
        // A wrong code empties the entry field for the next try.
        assertEquals("", ((TextView) unlock.get().findViewById(R.id.pin_code_field)).getText().toString());
        type(unlock.get(), "1234");
        assertTrue(unlock.get().isFinishing());
        unlock.pause().stop().destroy();
        // Once the screen is unlocked, a pause and resume alone does not bring the lock back,
        // while the stop and restart below does.
        main.pause().resume();
        assertFalse(started(main.get(), PasscodeUnlockActivity.class.getName()));

        // to the background and back
        main.pause().stop();
        main.restart().start().resume();
        assertUnlockScreenShownOver(main.get());

        // Back on the lock screen goes home and the app stays locked
        unlock = Robolectric.buildActivity(PasscodeUnlockActivity.class).setup();
        unlock.get().onBackPressed();
        // Back starts the home screen and finishes the lock screen without unlocking, so the next
        // resume asks again.
        assertTrue(started(unlock.get(), Intent.CATEGORY_HOME));
        assertTrue(unlock.get().isFinishing());
        unlock.pause().stop().destroy();
        main.pause().resume();
        assertUnlockScreenShownOver(main.get());
    }

    @Test
    public void fingerprintFailureShowsTheErrorAndSuccessUnlocks() {
        // The feature flag, detected hardware and one enrolled fingerprint together make the
        // unlock screen open its fingerprint dialog during setup.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        launchWithPasscode("1234");

        PasscodeUnlockActivity unlock = Robolectric.buildActivity(PasscodeUnlockActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.image_fingerprint).getVisibility());

        fingerprints.authenticationFails();
        ImageView icon = dialog.findViewById(1001);
        // After a failed scan the dialog's icon shows the error drawable while the screen stays
        // open.
        assertEquals(R.drawable.ic_fingerprint_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(unlock.isFinishing());

        // A successful scan closes the dialog and finishes the screen with RESULT_OK.
        fingerprints.authenticationSucceeds();
        assertFalse(dialog.isShowing());
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
    }
}
