package tj.formula55.global.bridges;

/**
 * Hides the app while an update is pending and shows it again when there is none.
 */
public interface WebViewListener {
    void hideWebView();

    void showWebView();
}
