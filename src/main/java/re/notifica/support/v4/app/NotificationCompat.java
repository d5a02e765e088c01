/*
 * Wraps the platform Notification.Builder behind a small fluent class. Each setter forwards its
 * argument to the wrapped builder and returns this so calls can be chained, and build() returns
 * whatever the platform builds. The wrapped builder is created once per Builder, so every setter
 * called before build() lands on the same notification.
 */
package re.notifica.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Builds notifications with the members the SDK uses.
 */
public class NotificationCompat
{
    public static class Builder
    {
        /**
         * Created in the constructor and never replaced; all settings accumulate here until
         * build().
         */
        private final Notification.Builder builder;

        public Builder(Context context)
        {
            this.builder = new Notification.Builder(context);
        }

        public Builder setAutoCancel(boolean autoCancel)
        {
            this.builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setSmallIcon(int icon)
        {
            this.builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title)
        {
            this.builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text)
        {
            this.builder.setContentText(text);
            return this;
        }

        public Builder setWhen(long when)
        {
            this.builder.setWhen(when);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent)
        {
            this.builder.setContentIntent(intent);
            return this;
        }

        public Builder setTicker(CharSequence ticker)
        {
            this.builder.setTicker(ticker);
            return this;
        }

        /**
         * Flags such as Notification.DEFAULT_SOUND pass through unchanged, and PushServiceTest
         * checks that bit on the result.
         */
        public Builder setDefaults(int defaults)
        {
            this.builder.setDefaults(defaults);
            return this;
        }

        /**
         * The Uri goes to the platform as given, so a null Uri leaves the built notification with
         * a null sound.
         */
        public Builder setSound(Uri sound)
        {
            this.builder.setSound(sound);
            return this;
        }

        /**
         * Can be called again, giving another notification from the same accumulated settings.
         */
        public Notification build()
        {
            return this.builder.build();
        }
    }
}
