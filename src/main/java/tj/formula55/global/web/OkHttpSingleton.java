package tj.formula55.global.web;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient the reports share, so they share its connections and threads.
 */
public class OkHttpSingleton {
    private static OkHttpSingleton singletonInstance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized OkHttpSingleton getInstance() {
        if (singletonInstance == null)
            singletonInstance = new OkHttpSingleton();
        return singletonInstance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
