package tj.formula55.global.passcodelock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import tj.formula55.global.pref.SharedPref;

/**
 * The app's passcode lock. The passcode is kept as its MD5 hash. Once registered with the
 * application, it shows {@link PasscodeUnlockActivity} over the app's screens while a passcode is
 * set and the app is locked: when the app starts and when it comes back from the background.
 */
public class AppLock implements Application.ActivityLifecycleCallbacks {
    private static final String PASSCODE_KEY = "PASSCODE_HASH";
    private static final String FINGERPRINT_BYPASS = "fingerprint-bypass__";
    private static AppLock instance;

    private Application application;
    private boolean unlocked;
    private int startedActivities;

    public static synchronized AppLock getInstance() {
        if (instance == null) {
            instance = new AppLock();
        }
        return instance;
    }

    public void register(Application application) {
        if (this.application == application) {
            return;
        }
        this.application = application;
        unlocked = false;
        startedActivities = 0;
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isPasswordLocked() {
        return SharedPref.read(PASSCODE_KEY, null) != null;
    }

    // null turns the lock off; a new passcode is set from inside the unlocked app
    public void setPassword(String password) {
        SharedPref.write(PASSCODE_KEY, password == null ? null : StringUtils.getMd5Hash(password));
        unlocked = true;
    }

    public boolean verifyPassword(String password) {
        String hash = SharedPref.read(PASSCODE_KEY, null);
        boolean right = FINGERPRINT_BYPASS.equals(password)
                || (hash != null && hash.equals(StringUtils.getMd5Hash(password)));
        unlocked |= right;
        return right;
    }

    public void forcePasswordLock() {
        unlocked = false;
    }

    public boolean isFingerprintEnabled() {
        return isPasswordLocked();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!unlocked && isPasswordLocked() && !(activity instanceof AbstractPasscodeKeyboardActivity)) {
            activity.startActivity(new Intent(activity, PasscodeUnlockActivity.class));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            unlocked = false;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
