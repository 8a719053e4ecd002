package tj.formula55.global;

/**
 * Features of the web shell that are switched on or off when the app is built.
 */
public class ConstWebView {
    // Location: geolocation in the WebView, the GPS tracker and the country cookie
    public static final boolean ASWP_LOCATION = true;
}
