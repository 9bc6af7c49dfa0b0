// Stand-in for the shrunk HTTP client: hands on to OkHttp's OkHttpClient.
package http;

import okhttp3.OkHttpClient;

public final class HttpClient {
    public final OkHttpClient client;

    public HttpClient(HttpClientBuilder builder) {
        this.client = builder.builder.build();
    }
}
