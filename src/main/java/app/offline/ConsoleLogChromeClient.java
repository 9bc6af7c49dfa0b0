/*
 * Forwards each console message from the web page to the Android log at info level, under the tag
 * "WebConsola".
 */
package app.offline;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/** Copia los mensajes de la consola de la página web al log de Android. */
public final class ConsoleLogChromeClient extends WebChromeClient {
    @Override
    public final boolean onConsoleMessage(ConsoleMessage m) {
        StringBuilder append = new StringBuilder().append('[');
        ConsoleMessage.MessageLevel messageLevel = m.messageLevel();
        String message = m.message();
        String sourceId = m.sourceId();
        int lineNumber = m.lineNumber();
        Log.i("WebConsola", append.append(messageLevel).append("] ").append(message).append(" (").append(sourceId).append(':').append(lineNumber).append(')').toString());
        // Returning true tells the WebView the message was handled here.
        return true;
    }
}
