/*
 * Runs the passcode set-up flows on the four-digit keyboard. Each entry is read, the field is
 * cleared, and the entry is handled according to the current type. Enabling asks for the passcode
 * twice and stores it only when both entries match. Disabling checks the current passcode and then
 * clears it. Changing checks the old passcode and then switches itself to the enabling flow, so
 * the new passcode goes through the same two-entry match.
 */
package tj.formula55.global.passcodelock;

import android.os.Bundle;

import tj.formula55.global.R;

/**
 * Turns the passcode on (extra type 0: the new passcode twice), off (1: the current passcode) or
 * changes it (2: the old passcode, prompted by extra message, then the new one twice).
 */
public class PasscodeManagePasswordActivity extends AbstractPasscodeKeyboardActivity {
    private static final int TYPE_ENABLE = 0;
    private static final int TYPE_DISABLE = 1;
    private static final int TYPE_CHANGE = 2;

    private int type;
    private String unverifiedPasscode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent without the extra is treated as enabling.
        type = getIntent().getIntExtra("type", TYPE_ENABLE);
        String message = getIntent().getStringExtra("message");
        if (message != null) {
            mPrompt.setText(message);
        }
    }

    @Override
    protected void onPinLockInserted() {
        String passcode = mPinCodeField.getText().toString();
        // Clearing here keeps the field below four digits, so the next entry can fire
        // onPinLockInserted again.
        mPinCodeField.setText("");
        switch (type) {
            case TYPE_ENABLE:
                if (unverifiedPasscode == null) {
                    unverifiedPasscode = passcode;
                    mPrompt.setText(R.string.passcode_re_enter_passcode);
                } else if (unverifiedPasscode.equals(passcode)) {
                    getAppLock().setPassword(passcode);
                    authenticationSucceeded();
                } else {
                    // A mismatch discards the first entry too, so the user starts over. The
                    // mismatch text is set after authenticationFailed because that method writes
                    // the wrong-passcode prompt.
                    unverifiedPasscode = null;
                    authenticationFailed();
                    mPrompt.setText(R.string.passcode_mismatch);
                }
                break;
            case TYPE_DISABLE:
                if (getAppLock().verifyPassword(passcode)) {
                    getAppLock().setPassword(null);
                    authenticationSucceeded();
                } else {
                    authenticationFailed();
                }
                break;
            case TYPE_CHANGE:
                if (getAppLock().verifyPassword(passcode)) {
                    // From here the type stays TYPE_ENABLE with unverifiedPasscode still null, so
                    // the next entry counts as the first of the two new ones.
                    type = TYPE_ENABLE;
                    mPrompt.setText(R.string.passcode_enter_passcode);
                } else {
                    authenticationFailed();
                }
                break;
        }
    }
}
