/*
 * Checks the SDK singleton's life cycle inside the example app that Robolectric starts. launch()
 * loads the config once and refuses a second call, and after resetSdk() the calls that need it
 * fail with a message until launch() runs. It also checks that enabling notifications again with a
 * stored GCM id starts no registration service, yet still reaches the receiver and posts to the
 * API a second time.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;

public class NotificareTest extends ExampleAppTestCase
{
    @Test
    public void launchLoadsTheConfigOnceAndComesFirst() throws Exception
    {
        assertEquals("123456789012", property("gcmSender"));
        // The app's onCreate already called launch(), so this call is the second one.
        assertEquals("You can only call launch() once.",
            assertThrows(RuntimeException.class, () -> Notificare.shared().launch(app())).getMessage());

        // Clears the singleton so the next calls meet an SDK that was never launched.
        resetSdk();
        assertEquals("Please call launch() first.",
            assertThrows(RuntimeException.class, () -> Notificare.shared().enableNotifications()).getMessage());
        assertEquals("Please call launch() first.",
            assertThrows(RuntimeException.class, () -> Notificare.shared().getProperties()).getMessage());
    }

    @Test
    public void enableNotificationsRegistersWithGcmThenUsesTheStoredId() throws Exception
    {
        startApi("developmentApplicationKey", "developmentApplicationSecret");
        deliver();
        String deviceId = GCMRegistrar.getRegistrationId(app());
        assertEquals(1, logged("ExampleReceiver", "Registration finished: " + deviceId));
        await(() -> logged("Notificare", "200") == 1);
        assertEquals("example-user", api.getDevice(deviceId).getString("userID"));

        // An id is stored now, so the SDK skips GCM: no service is queued, and the receiver hears
        // of the finished registration again right away.
        Notificare.shared().enableNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(2, logged("ExampleReceiver", "Registration finished: " + deviceId));
        await(() -> logged("Notificare", "200") == 2);
    }
}
