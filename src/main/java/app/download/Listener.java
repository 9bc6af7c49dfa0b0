/*
 * Callback that receives either a result code with a payload, or a failure.
 */
package app.download;

import java.io.Serializable;

public interface Listener {
    void onResult(int i, Serializable serializable);

    void onFailure();
}
