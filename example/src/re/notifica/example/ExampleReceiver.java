package re.notifica.example;

import android.os.Bundle;
import android.util.Log;

import re.notifica.Notificare;
import re.notifica.push.gcm.BaseIntentReceiver;

/**
 * Registers the device with the API once it has an id, and logs what the SDK hands over.
 */
public class ExampleReceiver extends BaseIntentReceiver
{
    static final String TAG = "ExampleReceiver";

    @Override
    public void onNotificationReceived(String alert, String notificationId, Bundle data)
    {
        Log.i(TAG, "Notification received: " + alert + " (" + notificationId + ")");
    }

    @Override
    public void onNotificationOpened(String alert, String notificationId, Bundle data)
    {
        Log.i(TAG, "Notification opened: " + alert + " (" + notificationId + ")");
    }

    @Override
    public void onRegistrationFinished(String deviceId)
    {
        Log.i(TAG, "Registration finished: " + deviceId);
        Notificare.shared().registerDevice(deviceId, "example-user", "Example User");
    }
}
