/*
 * Collects a four-digit PIN. Each child of the keyboard view appends its label to the field, and
 * the fourth digit hands the entry to onPinLockInserted, where subclasses check it. They answer
 * through authenticationSucceeded, which returns RESULT_OK to the caller and closes, or through
 * authenticationFailed, which clears the field, shows the wrong-passcode prompt and shakes the
 * field.
 */
package tj.formula55.global.passcodelock;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import tj.formula55.global.R;

/**
 * A screen with a digit keyboard and a PIN field: four digits make an entry, handed to
 * {@link #onPinLockInserted()}.
 */
public abstract class AbstractPasscodeKeyboardActivity extends AppCompatActivity {
    private static final int PIN_LENGTH = 4;

    protected EditText mPinCodeField;
    protected TextView mPrompt;
    protected FingerprintManagerCompat mFingerprintManager;
    protected CancellationSignal mCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode_keyboard);
        mPinCodeField = findViewById(R.id.pin_code_field);
        mPrompt = findViewById(R.id.passcodelock_prompt);
        mFingerprintManager = FingerprintManagerCompat.from(this);
        ViewGroup keyboard = findViewById(R.id.keyboard);
        // Every child of the keyboard layout must be a Button, because the click handler casts
        // each one.
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            keyboard.getChildAt(i).setOnClickListener(key -> {
                mPinCodeField.append(((Button) key).getText());
                // The test is for exactly four digits, so onPinLockInserted has to clear the
                // field. Otherwise the next tap makes five digits and this check never fires
                // again.
                if (mPinCodeField.length() == PIN_LENGTH) {
                    onPinLockInserted();
                }
            });
        }
    }

    protected AppLock getAppLock() {
        return AppLock.getInstance();
    }

    protected void authenticationSucceeded() {
        setResult(RESULT_OK);
        finish();
    }

    protected void authenticationFailed() {
        mPinCodeField.setText("");
        mPrompt.setText(R.string.passcode_wrong);
        // Starts the shake at step 0 with 2 dp: six 50 ms moves, then the field returns to its
        // place.
        LayoutHelper.shakeView(mPinCodeField, 2, 0);
    }

    // Screens that accept a fingerprint give their callback; the others have none
    protected FingerprintManagerCompat.AuthenticationCallback getFingerprintCallback() {
        return null;
    }

    protected abstract void onPinLockInserted();
}
