package support;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Closeable;

import kotlin.io.CloseableKt;

import model.Credentials;
import text.StringUtils;

/** Los ajustes de la app, guardados en las preferencias {@code dalnoto_config}. */
public final class ConfigStore {

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("dalnoto_config", 0);
    }

    /** Código de la activación que tuvo éxito; vacío mientras la app no está activada. */
    public static String activationCode(Context context) {
        String code = prefs(context).getString("codigo_activacion", "");
        return code == null ? "" : code;
    }

    /** Los datos de acceso del administrador que faltan por mostrar; null salvo que estén los dos. */
    public static Credentials loadCredentials(Context context) {
        String email = prefs(context).getString("pendiente_admin_email", null);
        String password = prefs(context).getString("pendiente_admin_password", null);
        if (StringUtils.isNullOrEmpty(email) || StringUtils.isNullOrEmpty(password)) {
            return null;
        }
        return new Credentials(email, password);
    }

    public static String getServerUrl(Context context) {
        String url = prefs(context).getString("server_url", "");
        return url == null ? "" : url;
    }

    public static String getCajitaToken(Context context) {
        String token = prefs(context).getString("cajita_token", "");
        return token == null ? "" : token;
    }

    public static int permissionState(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** Cierra el recurso; si ya había una excepción en curso, el fallo del cierre se le agrega. */
    public static void closeResource(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    /** ¿Es una dirección IPv4 de red local (10/8, 172.16/12, 192.168/16), con o sin puerto? */
    public static boolean isPrivateIp(String address) {
        int[] parts = ipv4(address);
        if (parts == null) return false;
        return parts[0] == 10
                || (parts[0] == 172 && parts[1] >= 16 && parts[1] <= 31)
                || (parts[0] == 192 && parts[1] == 168);
    }

    /** ¿Se llega a ese equipo sin salir del negocio? Red local, o este mismo equipo. */
    public static boolean isLocalHost(String address) {
        String host = hostOf(address);
        int[] parts = ipv4(host);
        return isPrivateIp(host) || host.equalsIgnoreCase("localhost") || (parts != null && parts[0] == 127);
    }

    private static String hostOf(String address) {
        String host = address.trim();
        int slash = host.indexOf('/');
        if (slash >= 0) host = host.substring(0, slash);
        int colon = host.indexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    private static int[] ipv4(String address) {
        String[] text = hostOf(address).split("\\.", -1);
        if (text.length != 4) return null;
        int[] parts = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                parts[i] = Integer.parseInt(text[i]);
                if (parts[i] < 0 || parts[i] > 255 || !text[i].matches("\\d{1,3}")) return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return parts;
    }

    /** Library glue (EmojiCompat): this app ships no downloadable emoji font provider. */
    public static androidx.emoji2.text.s_2 createEmojiConfig(Context context) {
        return null;
    }
}
