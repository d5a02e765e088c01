// Stand-in for the push API server (it cannot be reached from here): a small HTTPS server on this
// machine. Its certificate is the key store named by javax.net.ssl.trustStore, which the build makes.
package pushapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /device stores a device, GET /device/{deviceID} answers with it; both need Basic
 * authorization with the key and secret the server was started with.
 */
public class PushApiServer
{
    private final HttpsServer server;
    private final String authorization;
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

    public PushApiServer(URL url, String key, String secret) throws Exception
    {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((key + ":" + secret).getBytes(StandardCharsets.UTF_8));

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        this.server = HttpsServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        this.server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public void stop()
    {
        this.server.stop(0);
    }

    public JSONObject getDevice(String deviceID)
    {
        return this.devices.get(deviceID);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();

        try {
            if (!this.authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, message("Invalid application key or secret"));
            } else if (method.equals("POST") && path.equals("/device")) {
                JSONObject device;
                try {
                    device = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    answer(exchange, 400, message("Body is not a JSON object"));
                    return;
                }
                if (!device.has("deviceID")) {
                    answer(exchange, 400, message("Missing deviceID"));
                    return;
                }
                this.devices.put(device.getString("deviceID"), device);
                answer(exchange, 200, device);
            } else if (method.equals("GET") && path.startsWith("/device/")) {
                JSONObject device = this.devices.get(path.substring("/device/".length()));
                answer(exchange, device == null ? 404 : 200, device == null ? message("Device not found") : device);
            } else {
                answer(exchange, 404, message("No such resource"));
            }
        } catch (JSONException e) {
            answer(exchange, 500, new JSONObject());
        }
    }

    private static JSONObject message(String message) throws JSONException
    {
        return new JSONObject().put("message", message);
    }

    private static void answer(HttpExchange exchange, int code, JSONObject body) throws IOException
    {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
