// Stand-in for the shrunk request builder: hands on to OkHttp's Request.Builder.
package http;

import net.HttpRequest;

import okhttp3.Request;

public final class HttpRequestBuilder {
    public final Request.Builder builder = new Request.Builder();

    public HttpRequestBuilder url(String url) {
        builder.url(url);
        return this;
    }

    public HttpRequestBuilder header(String name, String value) {
        builder.header(name, value);
        return this;
    }

    public HttpRequestBuilder get() {
        builder.get();
        return this;
    }

    public HttpRequestBuilder method(String method, RequestBody body) {
        builder.method(method, body == null ? null : body.body);
        return this;
    }

    public HttpRequest build() {
        return new HttpRequest(builder.build());
    }
}
