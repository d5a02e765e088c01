/*
 * Exercises Request and Response against the local PushApiServer: registering a device through the
 * SDK, a direct GET with a callback, error answers, and a host that cannot be reached. call()
 * builds a Request whose callback records its events and keeps the Response. It then polls with
 * await() because the request finishes on another thread. The response field doubles as the done
 * flag, so it has to be cleared before a second call in the same test.
 */
package re.notifica.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import re.notifica.ExampleAppTestCase;
import re.notifica.Notificare;

public class RequestTest extends ExampleAppTestCase
{
    /**
     * Records callback order; the first test expects exactly start and then completed.
     */
    private final List<String> events = new ArrayList<>();
    private Response response;

    private Response call(String url) throws Exception
    {
        // The Response reaches onCompleted whether the server answered with success, an error
        // code, or not at all.
        new Request(new URL(url), "GET", true, null, new NotificareCallback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onCompleted(Response completed) {
                events.add("completed");
                response = completed;
            }
        }).call();
        await(() -> response != null);
        return response;
    }

    private JSONObject registeredDevice(String deviceID) throws Exception
    {
        Notificare.shared().registerDevice(deviceID, "user-1", "User One");
        // The server stores the device before it answers, so once the SDK logs "200" under tag
        // Notificare the record can be read.
        await(() -> logged("Notificare", "200") == 1);
        return api.getDevice(deviceID);
    }

    @Test
    public void registerDeviceStoresEveryFieldAndOwnRequestReadsItBack() throws Exception
    {
        startApi("developmentApplicationKey", "developmentApplicationSecret");
        // With production absent the SDK must sign with the development pair, the only one the
        // server above accepts.
        Notificare.shared().getProperties().remove("production");
        JSONObject device = registeredDevice("device-1");
        assertEquals("user-1", device.getString("userID"));
        assertEquals("User One", device.getString("userName"));
        assertEquals(android.os.Build.VERSION.RELEASE, device.getString("osVersion"));
        assertEquals("1.0", device.getString("appVersion"));
        assertEquals("1.0.0", device.getString("sdkVersion"));
        assertEquals("Android", device.getString("platform"));

        Response read = call(property("apiUrl") + "/device/device-1");
        assertEquals(List.of("start", "completed"), events);
        assertEquals(200, read.getResponseCode());
        assertNull(read.getError());
        assertEquals("user-1", read.getResponseData().getString("userID"));
    }

    @Test
    public void registerDeviceLeavesOutNullUserAndSignsWithTheProductionPair() throws Exception
    {
        // Set before startApi and before the request, so the SDK signs with the production key and
        // secret that this server accepts.
        Notificare.shared().getProperties().setProperty("production", "true");
        startApi("productionApplicationKey", "productionApplicationSecret");
        // Registering with only an id leaves the userID and userName keys out of the stored JSON
        // entirely, rather than storing them as null.
        Notificare.shared().registerDevice("device-2");
        await(() -> logged("Notificare", "200") == 1);
        assertFalse(api.getDevice("device-2").has("userID"));
        assertFalse(api.getDevice("device-2").has("userName"));
    }

    @Test
    public void errorResponsesCarryTheServersMessage() throws Exception
    {
        startApi("developmentApplicationKey", "developmentApplicationSecret");
        Response unknown = call(property("apiUrl") + "/device/unknown");
        assertEquals(404, unknown.getResponseCode());
        assertEquals("Device not found", unknown.getError().getMessage());

        // Cleared so that await() in call() waits for the new answer instead of returning the
        // earlier 404 at once.
        response = null;
        // The SDK now sends an Authorization header that differs from the server's, and the server
        // checks that header before the path, so it answers 401.
        Notificare.shared().getProperties().setProperty("developmentApplicationSecret", "wrong");
        Response refused = call(property("apiUrl") + "/device/unknown");
        assertEquals(401, refused.getResponseCode());
        assertEquals("Invalid application key or secret", refused.getError().getMessage());
    }

    @Test
    public void unreachableServerGivesTheInputError() throws Exception
    {
        // Nothing is expected to listen on port 9, so the connection fails; the Response still
        // arrives through onCompleted, carrying this fixed message.
        Response failed = call("https://localhost:9/device/device-1");
        assertEquals("Something wrong with handling input from HTTP request", failed.getError().getMessage());
    }
}
