/*
 * Receives GCM callbacks and turns each into an explicit broadcast to the receiver class given to
 * setIntentReceiver on the shared Notificare instance. Sender ids come from the gcmSender
 * property, so Notificare.launch() must have run first, or getProperties() throws. Each incoming
 * message is rebuilt into a Bundle under Notificare's extra keys and broadcast as
 * NOTIFICATION_RECEIVED. It is also shown as a system notification whose tap broadcasts
 * NOTIFICATION_OPENED with the same extras. Registration results and errors are forwarded as
 * REGISTRATION_FINISHED and ERROR broadcasts.
 */
package re.notifica.push.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Iterator;

import re.notifica.Notificare;
import re.notifica.support.v4.app.NotificationCompat;

/**
 * The PushService uses GCM to receive push notification and broadcast intents.
 */
public class PushService extends GCMBaseIntentService
{
    /**
     * PushService's tag for log messages
     */
    private static final String TAG = "PushService";

    @Override
    protected String[] getSenderIds(Context context)
    {
        // The array always holds exactly one sender id; if gcmSender is missing from the
        // properties, that entry is null.
        return new String[] {
            Notificare.shared().getProperties().getProperty("gcmSender")
        };
    }

    @Override
    protected void onError(Context context, String errorId)
    {
        Log.d(TAG, "onError: " + errorId);
        Intent intent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        intent.setAction(Notificare.INTENT_ACTION_ERROR);
        // The GCM error id is passed through unchanged, and BaseIntentReceiver hands it to
        // onError().
        intent.putExtra(Notificare.INTENT_EXTRA_ERROR_MESSAGE, errorId);
        this.sendBroadcast(intent);
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        Log.d(TAG, "onMessage: " + intent.getExtras().toString());

        Bundle data = new Bundle();

        // Every extra is copied. Only alert, id and sound are renamed to Notificare's extra keys,
        // which BaseIntentReceiver and generateNotification read; other keys keep their names. For
        // example, alert "Hi", id "42" and foo "bar" become INTENT_EXTRA_ALERT "Hi",
        // INTENT_EXTRA_NOTIFICATION_ID "42" and foo "bar". getStringExtra gives null for a value
        // that is not a String.
        Iterator<String> iterator = intent.getExtras().keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();

            if (key.equals("alert")) {
                data.putString(Notificare.INTENT_EXTRA_ALERT, intent.getStringExtra("alert"));
            } else if (key.equals("id")) {
                data.putString(Notificare.INTENT_EXTRA_NOTIFICATION_ID, intent.getStringExtra("id"));
            } else if (key.equals("sound")) {
                data.putString(Notificare.INTENT_EXTRA_SOUND, intent.getStringExtra("sound"));
            } else {
                data.putString(key, intent.getStringExtra(key));
            }
        }

        // The class from setIntentReceiver makes the intent explicit, so only that receiver gets
        // it.
        Intent broadcastIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        broadcastIntent.setAction(Notificare.INTENT_ACTION_NOTIFICATION_RECEIVED);
        broadcastIntent.putExtras(data);

        this.sendBroadcast(broadcastIntent);

        // generateNotification() changes the action to OPENED, so it gets a copy: the RECEIVED
        // broadcast may not have been delivered yet.
        generateNotification(context, new Intent(broadcastIntent));
    }

    @Override
    protected void onRegistered(Context context, String deviceId)
    {
        Log.d(TAG, "onRegistered: " + deviceId);

        // This is the same action enableNotifications() sends when a registration id is already
        // stored, so the receiver handles both paths alike.
        Intent intent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        intent.setAction(Notificare.INTENT_ACTION_REGISTRATION_FINISHED);
        intent.putExtra(Notificare.INTENT_EXTRA_DEVICE_ID, deviceId);

        this.sendBroadcast(intent);
    }

    @Override
    protected void onUnregistered(Context context, String deviceId)
    {
        // Unregistration is only logged; the receiver is not told.
        Log.d(TAG, "onUnregistered: " + deviceId);
    }

    private void generateNotification(Context context, Intent intent)
    {
        // The notification uses the icon declared for the application.
        int icon = context.getApplicationInfo().icon;
        long when = System.currentTimeMillis();

        // Tapping the notification hits BaseIntentReceiver's OPENED branch with the extras of the
        // message.
        intent.setAction(Notificare.INTENT_ACTION_NOTIFICATION_OPENED);
        // PendingIntent equality ignores extras, so the request code is taken from the notification
        // id: each notification keeps its own extras, and only a new message with the same id
        // replaces them, as it replaces the notification.
        PendingIntent broadcastIntent = PendingIntent.getBroadcast(context, String.valueOf(intent.getStringExtra(Notificare.INTENT_EXTRA_NOTIFICATION_ID)).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
            .setAutoCancel(true)
            .setSmallIcon(icon)
            .setContentTitle(Notificare.shared().getApplicationName())
            .setContentText(intent.getStringExtra(Notificare.INTENT_EXTRA_ALERT))
            .setWhen(when)
            .setContentIntent(broadcastIntent)
            .setTicker(intent.getStringExtra(Notificare.INTENT_EXTRA_ALERT));

        String sound = intent.getStringExtra(Notificare.INTENT_EXTRA_SOUND);

        if (sound != null) {
            if (sound.equals("default")) {
                builder.setDefaults(Notification.DEFAULT_SOUND); //default sound
            } else {
                // look the sound up as a raw resource of the app
                int soundId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());

                if (soundId != 0) {
                    builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId)); //sound identifier
                }
            }
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the tag and 0 the fixed id, so a new message with the same id
        // replaces the shown one. Messages without an id share a null tag and replace each other.
        notificationManager.notify(intent.getStringExtra(Notificare.INTENT_EXTRA_NOTIFICATION_ID), 0, builder.build());
    }
}
