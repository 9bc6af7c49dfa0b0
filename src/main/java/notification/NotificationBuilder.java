package notification;

import android.app.Notification;
import android.content.Context;

/** Arma la notificación de un servicio sobre {@link Notification.Builder}. */
public final class NotificationBuilder {
    public final Context context;
    public final String channelId;
    public CharSequence contentTitle;
    public CharSequence contentText;
    /** Icono y banderas que se copian a la notificación armada. */
    public final Notification notification = new Notification();

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Los textos largos se recortan a 5120 caracteres. */
    public static CharSequence formatText(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public Notification build() {
        Notification built = new Notification.Builder(context, channelId)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(notification.icon)
                .build();
        built.flags |= notification.flags;
        return built;
    }
}
