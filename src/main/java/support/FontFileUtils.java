package support;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import http.RequestBody;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import okhttp3.MediaType;

/**
 * Base of the activation results, and the app's file, network and request-body helpers.
 * The instance callbacks belong to the merged EmojiCompat glue and do nothing here.
 */
public abstract class FontFileUtils {

    public void onLoaded(androidx.emoji2.text.u_2 result) {
    }

    public void onFailed(Throwable throwable) {
    }

    public void onLoadFailed(Throwable throwable) {
    }

    /** Nombre de la red WiFi a la que está conectado el equipo, o null si no se sabe. */
    public static String detectNetwork(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String ssid = info == null ? null : info.getSSID();
            if (ssid == null) return null;
            ssid = ssid.replace("\"", "").trim();
            return ssid.isEmpty() || ssid.equals(WifiManager.UNKNOWN_SSID) ? null : ssid;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Huella de la red actual: lo mismo que guarda la confirmación de la red del negocio; vacía si no hay red. */
    public static String fingerprint(Context context) {
        String network = detectNetwork(context);
        return network == null ? "" : network;
    }

    public static String readText(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    public static void writeText(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }

    public static void writeBytes(File file, byte[] bytes) {
        FilesKt.writeBytes(file, bytes);
    }

    public static MediaType parseMediaType(String mediaType) {
        return MediaType.get(mediaType);
    }

    public static RequestBody createRequestBody(String content, MediaType mediaType) {
        return new RequestBody(okhttp3.RequestBody.create(content, mediaType));
    }

    /** Library glue (EmojiCompat): maps a font file into memory; null when it is not a readable file. */
    public static MappedByteBuffer openFontBuffer(Context context, Object fontFile) {
        if (!(fontFile instanceof File)) return null;
        try (RandomAccessFile file = new RandomAccessFile((File) fontFile, "r")) {
            return file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
        } catch (IOException e) {
            return null;
        }
    }

    /** Library glue (EmojiCompat): the font's metadata stays in its buffer. */
    public static Object parseMetadata(MappedByteBuffer buffer) {
        return buffer;
    }
}
