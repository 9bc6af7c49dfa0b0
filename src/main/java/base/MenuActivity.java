package base;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcher;

/** Base de las pantallas de la app. */
public class MenuActivity extends ComponentActivity {
    public static final int DEFAULT_VALUE = 0;
    public static final int INITIAL_VALUE = 0;

    public OnBackPressedDispatcher backDispatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backDispatcher = getOnBackPressedDispatcher();
    }
}
