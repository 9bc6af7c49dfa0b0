// Stand-in for the shrunk HTTP call: hands on to OkHttp's Call.
package connection;

import java.io.IOException;

import http.HttpClient;
import http.HttpResponse;
import net.HttpRequest;

public final class HttpCall {
    public final HttpClient client;
    public final HttpRequest request;

    public HttpCall(HttpClient client, HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    public HttpResponse execute() throws IOException {
        return new HttpResponse(client.client.newCall(request.request).execute());
    }
}
