/*
 * Lets page JavaScript call the app: each annotated method passes its arguments to the listener
 * unchanged and returns the listener's answer. What a page call does is therefore decided entirely
 * by the listener, and the call runs on the thread the WebView uses for bridge calls.
 */
package tj.formula55.global.bridges;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The object the page reaches as window.AndroidBridge; each call is handed on to the listener.
 */
public class WebAppBridge {
    private final BridgeListener listener;

    public WebAppBridge(Context context, BridgeListener listener) {
        // Only the listener is stored; the context argument is not kept.
        this.listener = listener;
    }

    /**
     * Without this annotation the method would not be reachable from the page's script on current
     * Android versions.
     */
    @JavascriptInterface
    public boolean handlePasscodeOn() {
        return listener.handlePasscodeOn();
    }

    @JavascriptInterface
    public boolean handlePasscodeOff() {
        return listener.handlePasscodeOff();
    }

    @JavascriptInterface
    public boolean handleChangePasscode() {
        return listener.handleChangePasscode();
    }

    @JavascriptInterface
    public void callback(int result) {
        listener.callback(result);
    }

    @JavascriptInterface
    public String appVersion() {
        return listener.appVersion();
    }

    @JavascriptInterface
    public void registerUserId(long userId) {
        listener.registerUserId(userId);
    }

    @JavascriptInterface
    public void unregisterUserId(long userId) {
        listener.unregisterUserId(userId);
    }

    @JavascriptInterface
    public void signUpSuccess(long userId) {
        listener.signUpSuccess(userId);
    }
}
