package re.notifica.push.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import re.notifica.Notificare;

/**
 * BaseIntentReceiver is an abstract class that is responsible for handling all Notificare push notifications and callbacks.
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver
{
    /**
     * BaseIntentReceiver's tag for log messages
     */
    private static final String TAG = "BaseIntentReceiver";

    /**
     * The abstract methods are the specific interfaces that developers should implement.
     * @param alert the alert message
     * @param notificationId the notification's id
     * @param data all extras of the received intent
     */
    public abstract void onNotificationReceived(String alert, String notificationId, Bundle data);
    public abstract void onNotificationOpened(String alert, String notificationId, Bundle data);
    public abstract void onRegistrationFinished(String deviceId);

    /**
     * Called when GCM registration fails; override it to be told.
     * @param errorMessage GCM's error id, such as SERVICE_NOT_AVAILABLE
     */
    public void onError(String errorMessage)
    {
    }

    /**
     * Receives Notificare's intents and dispatches them to the methods above.
     * @param c application context
     * @param intent intent
     */
    public final void onReceive(Context c, Intent intent)
    {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);

        if (action.equals(Notificare.INTENT_ACTION_NOTIFICATION_RECEIVED)) {
            String alert = intent.getStringExtra(Notificare.INTENT_EXTRA_ALERT);
            String notificationId = intent.getStringExtra(Notificare.INTENT_EXTRA_NOTIFICATION_ID);
            Log.d(TAG, "Notification received: " + alert);
            // data holds every extra, including the alert and id under their INTENT_EXTRA keys.
            Bundle data = intent.getExtras();
            this.onNotificationReceived(alert, notificationId, data);
        } else if (action.equals(Notificare.INTENT_ACTION_NOTIFICATION_OPENED)) {
            String alert = intent.getStringExtra(Notificare.INTENT_EXTRA_ALERT);
            String notificationId = intent.getStringExtra(Notificare.INTENT_EXTRA_NOTIFICATION_ID);
            Log.d(TAG, "Notification opened: " + alert);
            Bundle data = intent.getExtras();
            this.onNotificationOpened(alert, notificationId, data);
        } else if (action.equals(Notificare.INTENT_ACTION_REGISTRATION_FINISHED)) {
            String deviceId = intent.getStringExtra(Notificare.INTENT_EXTRA_DEVICE_ID);

            // onRegistrationFinished is skipped when the intent carries no device id.
            if (deviceId != null) {
                this.onRegistrationFinished(deviceId);
            }
        } else if (action.equals(Notificare.INTENT_ACTION_ERROR)) {
            this.onError(intent.getStringExtra(Notificare.INTENT_EXTRA_ERROR_MESSAGE));
        }
    }
}
