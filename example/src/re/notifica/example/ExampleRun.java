/*
 * Runs one scenario whose steps depend on each other: GCM registration, then storing the device
 * with the API, then one push message and a tap on its notification. deliver() runs the services
 * that each broadcast starts. await() polls because the API call finishes on another thread. The
 * receiver's log lines are printed at the end to show what reached the app.
 */
package re.notifica.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import re.notifica.ExampleAppTestCase;

/**
 * Runs the example app under Robolectric (README: mvn test -Dtest=ExampleRun). It plays the device
 * and GCM: it delivers GCM's answers and one push message, taps the notification, and prints what
 * came back.
 */
public class ExampleRun extends ExampleAppTestCase
{
    @Test
    public void run() throws Exception
    {
        startApi("developmentApplicationKey", "developmentApplicationSecret");

        deliver();
        // onCreate's enableNotifications() asked GCM for an id, and the registration service run
        // by deliver() stored it here.
        String deviceId = GCMRegistrar.getRegistrationId(app());
        System.out.println("GCM registration id: " + deviceId);
        // A log line "200" under tag Notificare marks the API's answer to the device registration,
        // so the device is stored once it appears.
        await(() -> logged("Notificare", "200") == 1);
        System.out.println("Device stored by the API stand-in: " + api.getDevice(deviceId));

        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
            .putExtra("alert", "Your order has shipped").putExtra("id", "order-42").putExtra("sound", "chime"));
        deliver();
        // The lookup expects the SDK to post the notification with the message's id extra as tag
        // and 0 as id.
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("order-42", 0);
        System.out.println("Notification posted under tag order-42: " + notification.extras.getString(Notification.EXTRA_TITLE)
            + ": " + notification.extras.getString(Notification.EXTRA_TEXT) + ", sound " + notification.sound);

        // Sending the content intent plays the user's tap; idling the looper lets the resulting
        // broadcast reach ExampleReceiver.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(ExampleReceiver.TAG)) {
            System.out.println("Receiver: " + log.msg);
        }
    }
}
