package unnamed;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient the app shares, so all calls use one connection pool.
 */
public final class OkHttpClientFactory {
    private static final OkHttpClient INSTANCE = new OkHttpClient();

    private OkHttpClientFactory() {
    }

    public static OkHttpClient getInstance() {
        return INSTANCE;
    }
}
