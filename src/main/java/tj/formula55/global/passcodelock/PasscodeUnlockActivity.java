/*
 * Unlocks the app either by a typed passcode or by a fingerprint prompt shown in a dialog. When
 * the sensor is present, a finger is enrolled and the app lock has fingerprint on, onResume starts
 * a fingerprint attempt and shows a tap target that retries it. onPause tears down the dialog and
 * the inherited cancellation signal. checkFingerprint builds the dialog, creates a fresh signal
 * and hands a callback to the fingerprint manager; that callback, the dialog's dismiss listener
 * and onPause share fingerprintDialog, mCancel and selfCancelled. A typed code ends in
 * authenticationSucceeded or authenticationFailed, and back sends the user to the home screen with
 * the lock forced on.
 */
package tj.formula55.global.passcodelock;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import tj.formula55.global.R;

/**
 * Activity used to unlock the android app using passcode or fingerprint.
 */
public class PasscodeUnlockActivity extends AbstractPasscodeKeyboardActivity {
    /**
     * View ids for the dialog's children built in code, so that RelativeLayout rules such as BELOW
     * and END_OF can refer to them; they only need to be unique inside that dialog layout.
     */
    private static final int id_fingerprint_textview = 1000;
    private static final int id_fingerprint_imageview = 1001;
    private static final int id_fingerprint_imageview_logo = 1002;
    /**
     * Icon and status text of the current fingerprint dialog, replaced each time checkFingerprint
     * builds a new dialog and updated by showFingerprintError.
     */
    private ImageView fingerprintImageView;
    private TextView fingerprintStatusTextView;
    /**
     * Raised by the dialog's dismiss listener just before it cancels the signal, so the
     * cancellation error that follows is not shown as a failure; cleared once a new attempt
     * starts.
     */
    private boolean selfCancelled;
    /**
     * The fingerprint dialog currently or last shown, or null when none is held; checkFingerprint,
     * onPause and the callbacks all test it before dismissing.
     */
    private AlertDialog fingerprintDialog;

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new attempt, so coming back to the app prompts again; the
        // fingerprint icon stays hidden when fingerprint unlock is not usable.
        if (isFingerprintSupportedAndEnabled()) {
            checkFingerprint();
            findViewById(R.id.image_fingerprint).setVisibility(View.VISIBLE);
            findViewById(R.id.image_fingerprint).setOnClickListener((View v) -> {
                checkFingerprint();
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any failure while closing the dialog is ignored so that the signal below is still
        // cancelled and the sensor does not keep listening while the activity is paused.
        try {
            if (fingerprintDialog != null) {
                if (fingerprintDialog.isShowing()) {
                    fingerprintDialog.dismiss();
                }
                fingerprintDialog = null;
            }
        } catch (Exception e) {
        }
        // The signal is only cancelled on Android 6.0 (M) and later, the same versions on which
        // checkFingerprint ever creates one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mCancel != null) {
                mCancel.cancel();
                mCancel = null;
            }
        }
    }

    private void checkFingerprint() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            // A dialog that is still open means an attempt is running, so a second tap or a resume
            // does not stack another prompt.
            if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
                return;
            }
        } catch (Exception e) {
        }
        // Everything from the hardware check to authenticate sits in one catch of Throwable, so
        // any failure ends the attempt with no dialog or message, and the keypad remains the way
        // in.
        try {
            if (mFingerprintManager.isHardwareDetected() && mFingerprintManager.hasEnrolledFingerprints()) {
                // The dialog content is built in code: the logo centred at the top, the info text
                // below it, and a row of fingerprint icon and status text below that.
                RelativeLayout layout = new RelativeLayout(getApplicationContext());
                layout.setPadding(LayoutHelper.dp(24), 0, LayoutHelper.dp(24), 0);

                ImageView logo = new ImageView(getApplicationContext());
                logo.setId(id_fingerprint_imageview_logo);
                logo.requestLayout();
                logo.setImageResource(R.drawable.logo_f);

                RelativeLayout.LayoutParams logoParams = LayoutHelper.createRelative(160, 70);
                logoParams.addRule(RelativeLayout.ALIGN_TOP);
                logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                logo.setLayoutParams(logoParams);


                layout.addView(logo);

                TextView textView = new TextView(getApplicationContext());
                textView.setId(id_fingerprint_textview);
                textView.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
                textView.setTextColor(0xfff9f9f9);
                textView.setText(getString(R.string.FingerprintInfo));

                layout.addView(textView);
                RelativeLayout.LayoutParams textParams = LayoutHelper.createRelative(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textParams.addRule(RelativeLayout.BELOW, id_fingerprint_imageview_logo);
                textParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                textView.setLayoutParams(textParams);

                fingerprintImageView = new ImageView(getApplicationContext());
                fingerprintImageView.setImageResource(R.drawable.ic_fingerprint_white_24dp);
                fingerprintImageView.setId(id_fingerprint_imageview);
                layout.addView(fingerprintImageView, LayoutHelper.createRelative(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 20, 0, 0, RelativeLayout.ALIGN_PARENT_START, RelativeLayout.BELOW, id_fingerprint_textview));

                fingerprintStatusTextView = new TextView(getApplicationContext());
                fingerprintStatusTextView.setGravity(Gravity.CENTER_VERTICAL);
                fingerprintStatusTextView.setText(R.string.FingerprintHelp);
                fingerprintStatusTextView.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
                fingerprintStatusTextView.setTextColor(0xfff9f9f9);
                layout.addView(fingerprintStatusTextView);

                // The status text is aligned to both the top and bottom of the icon and placed
                // after it, and its CENTER_VERTICAL gravity centres the words within the icon's
                // height.
                RelativeLayout.LayoutParams statusParams = LayoutHelper.createRelative(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                statusParams.setMarginStart(LayoutHelper.dp(16));
                statusParams.addRule(RelativeLayout.ALIGN_BOTTOM, id_fingerprint_imageview);
                statusParams.addRule(RelativeLayout.ALIGN_TOP, id_fingerprint_imageview);
                statusParams.addRule(RelativeLayout.END_OF, id_fingerprint_imageview);
                fingerprintStatusTextView.setLayoutParams(statusParams);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                // Cancel has no click handler; pressing it just dismisses the dialog, which runs
                // the dismiss listener below.
                builder.setNegativeButton(getString(R.string.Cancel), null);
                // Dismissal by any route cancels the running authentication; selfCancelled is
                // raised first so the error callback that cancel produces stays silent.
                builder.setOnDismissListener(dialog -> {
                    if (mCancel != null) {
                        selfCancelled = true;
                        try {
                            mCancel.cancel();
                        } catch (Exception e) {
                        }
                        mCancel = null;
                    }
                });
                try {
                    if (fingerprintDialog != null) {
                        if (fingerprintDialog.isShowing()) {
                            fingerprintDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                }
                fingerprintDialog = builder.show();
                // A new signal per attempt, because a cancelled CancellationSignal stays
                // cancelled; selfCancelled is cleared so errors of this attempt are reported.
                mCancel = new CancellationSignal();
                selfCancelled = false;
                // No crypto object, flags 0 and a null handler are passed; results arrive only
                // through the callback below.
                mFingerprintManager.authenticate(null, 0, mCancel, new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // A user cancel closes the dialog; other errors are shown in it unless
                        // this code cancelled the attempt itself, detected either by selfCancelled
                        // or by the plain cancel error code.
                        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
                            try {
                                if (fingerprintDialog.isShowing()) {
                                    fingerprintDialog.dismiss();
                                }
                            } catch (Exception ignore) {
                            }
                            fingerprintDialog = null;
                        } else if (!selfCancelled && errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                            showFingerprintError(errString);
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        showFingerprintError(helpString);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        showFingerprintError(getString(R.string.FingerprintNotRecognized));
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        // On success the dialog is closed and the lock is given the fixed string
                        // before unlocking, the same two steps getFingerprintCallback takes.
                        try {
                            if (fingerprintDialog.isShowing()) {
                                fingerprintDialog.dismiss();
                            }
                        } catch (Exception ignore) {
                        }
                        fingerprintDialog = null;
                        getAppLock().verifyPassword("fingerprint-bypass__");
                        authenticationSucceeded();
                    }
                }, null);
            }
        } catch (Throwable e) {
        }
    }

    private void showFingerprintError(CharSequence error) {
        // Swaps the icon to its error image, shows the message, vibrates for 200 ms and shakes the
        // status text; the colour is set to the same value used when the dialog was built.
        fingerprintImageView.setImageResource(R.drawable.ic_fingerprint_error);
        fingerprintStatusTextView.setText(error);
        fingerprintStatusTextView.setTextColor(0xfff9f9f9);
        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200);
        }
        LayoutHelper.shakeView(fingerprintStatusTextView, 2, 0);
    }

    @Override
    public void onBackPressed() {
        // Back does not reveal the app: the lock is forced on, the home screen is brought to the
        // front and this activity finishes.
        getAppLock().forcePasswordLock();
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);

        startActivity(startMain);
        finish();
    }

    @Override
    protected void onPinLockInserted() {
        // The whole content of the code field is checked against the lock; a match unlocks,
        // anything else counts as a failed attempt.
        String inputtedCode = mPinCodeField.getText().toString();

        if (getAppLock().verifyPassword(inputtedCode)) {
            authenticationSucceeded();
        } else {
            authenticationFailed();
        }
    }

    @Override
    protected FingerprintManagerCompat.AuthenticationCallback getFingerprintCallback() {
        // Callback handed to the base activity for its own fingerprint use: success and failure
        // map to the same outcomes as the keypad, while errors and help messages are dropped.
        return new FingerprintManagerCompat.AuthenticationCallback() {

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                getAppLock().verifyPassword("fingerprint-bypass__");
                authenticationSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                authenticationFailed();
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // nothing happen
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                // nothing happen
            }
        };
    }

    private boolean isFingerprintSupportedAndEnabled() {
        // All three must hold: sensor present, at least one finger enrolled, and the app lock
        // reporting fingerprint as enabled.
        return mFingerprintManager.isHardwareDetected() && mFingerprintManager.hasEnrolledFingerprints() && getAppLock().isFingerprintEnabled();
    }

}
