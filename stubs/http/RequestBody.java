// Stand-in for the shrunk request body: holds an OkHttp RequestBody.
package http;

public class RequestBody {
    public final okhttp3.RequestBody body;

    public RequestBody(okhttp3.RequestBody body) {
        this.body = body;
    }
}
