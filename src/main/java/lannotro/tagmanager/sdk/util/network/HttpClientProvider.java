package lannotro.tagmanager.sdk.util.network;

import java.net.ProxySelector;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

public final class HttpClientProvider {

    private HttpClientProvider() {
        throw new AssertionError("HttpClientProvider can't be instantiated!");
    }

    /**
     * @return a new client that routes through the system's proxy settings
     */
    public static HttpClient getHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        client.setRoutePlanner(new ProxySelectorRoutePlanner(
                client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
        return client;
    }
}
