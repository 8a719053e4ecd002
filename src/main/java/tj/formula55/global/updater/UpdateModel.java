package tj.formula55.global.updater;

/**
 * The update check's answer, read by Moshi field by field: {"data":{"url":"..."}}, where the url
 * of a newer APK is missing when the installed version is the newest.
 */
public class UpdateModel {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String url;

        public String getURL() {
            return url;
        }
    }
}
