// Stand-in: a request that cannot be served; status is what the client is answered.
package T;

public final class k_2 extends Exception {
    public final i_2 status;

    public k_2(i_2 status, String message) {
        super(message);
        this.status = status;
    }
}
