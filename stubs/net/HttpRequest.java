// Stand-in for the shrunk HTTP request: holds an OkHttp Request.
package net;

import okhttp3.Request;

public final class HttpRequest {
    public final Request request;

    public HttpRequest(Request request) {
        this.request = request;
    }
}
