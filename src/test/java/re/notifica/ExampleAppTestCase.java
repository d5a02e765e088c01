package re.notifica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import pushapi.PushApiServer;

/**
 * Runs the example app as the SDK's host; the test plays the device: it runs the main looper and
 * starts the services that receivers ask for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ExampleAppTestCase
{
    protected PushApiServer api;

    protected Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    protected String property(String name)
    {
        return Notificare.shared().getProperties().getProperty(name);
    }

    protected void startApi(String key, String secret) throws Exception
    {
        api = new PushApiServer(new URL(property("apiUrl")), property(key), property(secret));
    }

    /** Runs what is due on the main looper, then each service that was started, as Android would. */
    protected void deliver() throws ClassNotFoundException
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for work on other threads, such as a Request's, running the main looper meanwhile. */
    protected void await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected long logged(String tag, String message)
    {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals(message)).count();
    }

    /** Forgets the launched SDK, as a new process would. */
    protected void resetSdk() throws Exception
    {
        Field shared = Notificare.class.getDeclaredField("shared");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    /** Robolectric creates the app again for each test, but the SDK's singleton outlives it in this process. */
    @After
    public void tearDown() throws Exception
    {
        if (api != null) {
            api.stop();
        }
        resetSdk();
    }
}
