package app.offline;

import android.util.Log;

import com.dalnoto.app.ActivacionActivity;
import com.dalnoto.app.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.download.DispatchTask;
import connection.HttpCall;
import http.HttpClient;
import http.HttpClientBuilder;
import http.HttpRequestBuilder;
import http.HttpResponse;
import support.ConfigStore;
import support.FontFileUtils;

/**
 * Pregunta al servidor de activación por el código tecleado (fuera del hilo de la interfaz) y
 * entrega el resultado a la pantalla como {@code DispatchTask(actividad, 1, resultado)}.
 */
public final class ActivationTask implements Runnable {
    public final String code;
    public final ActivacionActivity activity;

    public ActivationTask(String code, ActivacionActivity activity) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void run() {
        FontFileUtils result;
        try {
            result = activate();
        } catch (Exception e) {
            Log.w("Activacion", "Sin respuesta del servidor de activación: " + e.getMessage());
            result = new NoConnectionState(String.valueOf(e.getMessage()));
        }
        activity.runOnUiThread(new DispatchTask(activity, 1, result));
    }

    /** Respuestas: {@code estado} "activado" (con pos_url, plan y datos opcionales), "preparando" (con mensaje); otra cosa es código no válido. */
    private FontFileUtils activate() throws Exception {
        HttpClientBuilder builder = new HttpClientBuilder();
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.readTimeout(15L, TimeUnit.SECONDS);
        HttpRequestBuilder request = new HttpRequestBuilder();
        request.url(activity.getString(R.string.url_activacion));
        request.method("POST", FontFileUtils.createRequestBody(new JSONObject().put("codigo", code).toString(),
                FontFileUtils.parseMediaType("application/json; charset=utf-8")));
        try (HttpResponse response = new HttpCall(new HttpClient(builder), request.build()).execute()) {
            if (response.code >= 500) return new NoConnectionState("HTTP " + response.code);
            JSONObject answer = new JSONObject(response.body != null ? response.body.string() : "{}");
            String estado = answer.optString("estado");
            if (estado.equals("activado") && !answer.optString("pos_url").isEmpty()) {
                ConfigStore.prefs(activity).edit().putString("codigo_activacion", code).apply();
                return new ActivadoState(answer.getString("pos_url"), answer.optString("plan", ""),
                        optional(answer, "admin_email"), optional(answer, "admin_password"), optional(answer, "print_agent_token"));
            }
            if (estado.equals("preparando")) {
                return new PreparingState(answer.optString("mensaje", "Tu cuenta se está preparando. Intenta en unos minutos."));
            }
            return new InvalidCodeState();
        }
    }

    private static String optional(JSONObject answer, String key) {
        return answer.isNull(key) ? null : answer.optString(key);
    }
}
