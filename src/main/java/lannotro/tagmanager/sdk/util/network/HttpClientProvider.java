/*
 * Returns a new Apache DefaultHttpClient on every call, so requests share no connection pool or
 * cookie store.
 */
package lannotro.tagmanager.sdk.util.network;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public final class HttpClientProvider {

    private HttpClientProvider() {
        throw new AssertionError("HttpClientProvider can't be instantiated!");
    }

    /**
     * @return a new client for one request.
     */
    @SuppressWarnings("deprecation")
    public static HttpClient getHttpClient() {
        return new DefaultHttpClient();
    }
}
