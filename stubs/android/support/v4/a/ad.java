// Stands in for the obfuscated support NotificationCompat; d_2 wraps NotificationCompat.Builder.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class ad {

    public static class d_2 {

        private final NotificationCompat.Builder builder;

        public d_2(Context context) {
            builder = new NotificationCompat.Builder(context);
        }

        // setSmallIcon
        public d_2 a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        // setContentTitle
        public d_2 a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        // setContentText
        public d_2 b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        // setAutoCancel
        public d_2 a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        // setContentIntent
        public d_2 a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        // setPriority
        public d_2 b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        // build()
        public Notification a() {
            return builder.build();
        }
    }
}
