// Stand-in: a request that cannot be served; status is what the client is answered.
package server;

public final class ResponseException extends Exception {
    public final Status status;

    public ResponseException(Status status, String message) {
        super(message);
        this.status = status;
    }
}
