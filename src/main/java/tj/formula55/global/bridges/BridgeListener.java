package tj.formula55.global.bridges;

/**
 * What the site's page asks of the app through {@link WebAppBridge}.
 */
public interface BridgeListener {
    boolean handlePasscodeOn();

    boolean handlePasscodeOff();

    boolean handleChangePasscode();

    // 0 turns pull to refresh off, any other value turns it on
    void callback(int result);

    String appVersion();

    void registerUserId(long userId);

    void unregisterUserId(long userId);

    void signUpSuccess(long userId);
}
