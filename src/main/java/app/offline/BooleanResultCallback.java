package app.offline;

import androidx.activity.result.ActivityResultCallback;

import com.dalnoto.app.MainActivity;

/** Recibe un resultado booleano y no hace nada con él. */
public final class BooleanResultCallback implements ActivityResultCallback<Boolean> {
    /**
     * Any result, granted or not, leads to no action.
     */
    @Override
    public void onActivityResult(Boolean result) {
        int i = MainActivity.INITIAL_STATE;
    }
}
