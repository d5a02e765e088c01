/*
 * Sends GCM intents to the example app as Android would deliver them and checks what PushService
 * does: the receiver's callbacks, the broadcasts it sends, the posted notification and its sound.
 * gcm() first runs the main looper and drops the services queued by the app's start-up
 * registration, so deliver() starts only the service for the intent under test. receive() sends a
 * message intent and returns the notification posted with the message id as tag and 0 as id.
 */
package re.notifica.push.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;

import re.notifica.ExampleAppTestCase;
import re.notifica.Notificare;

public class PushServiceTest extends ExampleAppTestCase
{
    /**
     * Scans every broadcast sent so far and keeps the last one with the action, giving null when
     * none matched.
     */
    private Intent lastBroadcast(String action)
    {
        Intent found = null;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** GCM's intent as Android delivers it, after the app's own start-up registration is dropped. */
    private void gcm(Intent intent) throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the start-up registration broadcast queue its service, which this then
        // discards.
        shadowOf(app()).clearStartedServices();
        app().sendBroadcast(intent.setPackage(app().getPackageName()));
        deliver();
    }

    private Notification receive(String id, String sound) throws Exception
    {
        gcm(new Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("alert", "Hello").putExtra("id", id).putExtra("sound", sound).putExtra("url", "https://example.com"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id, 0);
    }

    @Test
    public void messageReachesTheReceiverAndItsNotificationOpens() throws Exception
    {
        Notification notification = receive("n1", "default");
        assertEquals(1, logged("ExampleReceiver", "Notification received: Hello (n1)"));
        assertEquals("https://example.com", lastBroadcast(Notificare.INTENT_ACTION_NOTIFICATION_RECEIVED).getStringExtra("url"));
        assertEquals("Notificare Example", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Hello", notification.tickerText);
        // Sound "default" turns on the DEFAULT_SOUND bit instead of setting a Uri.
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);

        // A second message is posted before the tap, yet the log shows n1 opened, so each
        // notification's intent keeps its own alert and id.
        receive("n4", "default");
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("ExampleReceiver", "Notification opened: Hello (n1)"));
    }

    @Test
    public void soundIsARawResourceOfTheAppByName() throws Exception
    {
        int chime = app().getResources().getIdentifier("chime", "raw", app().getPackageName());
        // The expected Uri names the raw resource by its numeric id under the app's package, not
        // by its name.
        assertEquals(Uri.parse("android.resource://re.notifica.example/" + chime), receive("n2", "chime").sound);

        // A sound name with no raw resource gives no sound at all: no Uri and no default-sound
        // bit.
        Notification unknown = receive("n3", "missing");
        assertNull(unknown.sound);
        assertEquals(0, unknown.defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void gcmErrorIsBroadcastWithItsMessage() throws Exception
    {
        // A registration answer carrying only an error extra goes to onError, which must broadcast
        // INTENT_ACTION_ERROR with the GCM error string.
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals("SERVICE_NOT_AVAILABLE", lastBroadcast(Notificare.INTENT_ACTION_ERROR).getStringExtra(Notificare.INTENT_EXTRA_ERROR_MESSAGE));
    }
}
