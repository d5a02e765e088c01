package re.notifica.api;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareError;

/**
 * One HTTPS call against the API. execute() does the blocking work and call() runs it through
 * RequestAsyncTask.
 */
public class Request
{
    private final static String TAG = "Notificare API Request";

    protected URL url;
    protected String method;
    protected Boolean secure;
    protected JSONObject content;
    protected NotificareCallback callback;
    protected RequestAsyncTask requestAsyncTask;

    /**
     * Constructor. You can use this constructor if you want to write your own calls against the Notificare API
     * @param url Notificare API URL to connect to
     * @param method HTTP method to use
     * @param secure set to true to send the application key and secret as Basic authorization
     * @param content JSONObject that is used as the post data - can be null if nothing is required
     * @param callback NotificareCallback instance pointer for asynchronous communication, can be null
     */
    public Request(URL url, String method, Boolean secure, JSONObject content, NotificareCallback callback)
    {
        this.url = url;
        this.method = method;
        this.secure = secure;
        this.content = content;
        this.callback = callback;

        this.disableConnectionReuseIfNecessary();
    }

    /**
     * http.keepAlive is a process-wide system property, so on these old versions it turns off
     * keep-alive for every HTTP connection in the app.
     */
    private void disableConnectionReuseIfNecessary()
    {
        // Disable HTTP keep-alive before Froyo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Example: "MyApp/2.1 Notificare/1.0.0 Android/4.1.2".
     */
    protected String getUserAgent()
    {
        Notificare notificare = Notificare.shared();

        return
            notificare.getApplicationName()
            + "/"
            + notificare.getAppVersionName()
            + " "
            + "Notificare" + "/"
            + notificare.getSDKVersionName()
            + " "
            + "Android" + "/"
            + Build.VERSION.RELEASE;
    }

    /**
     * The checked exceptions caught below never escape. They are turned into a NotificareError on
     * the returned Response, and the connection is always disconnected.
     */
    protected Response execute()
    {
        Response response = new Response();

        HttpsURLConnection connection = null;
        try {
            // Create an SSL context
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);

            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(10000); //10 second timeout
            connection.setRequestProperty("User-Agent", this.getUserAgent());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod(this.method);

            // Only production exactly "true" selects the production credentials; any other value,
            // or none, selects development. Example: key "k" and secret "s" give "k:s", sent as
            // "Basic azpz". NO_WRAP keeps the header on one line.
            if (this.secure) {
                Properties properties = Notificare.shared().getProperties();

                String key;

                if ("true".equals(properties.getProperty("production"))) {
                    key = Base64.encodeToString((properties.getProperty("productionApplicationKey") + ":" + properties.getProperty("productionApplicationSecret")).getBytes(), Base64.NO_WRAP);
                } else {
                    key = Base64.encodeToString((properties.getProperty("developmentApplicationKey") + ":" + properties.getProperty("developmentApplicationSecret")).getBytes(), Base64.NO_WRAP);
                }

                connection.setRequestProperty("Authorization", "Basic " + key);
            }

            // A body is sent only for POST or PUT with content. Fixed-length streaming needs the
            // exact byte count, so the length is taken from the encoded bytes, not from the
            // string.
            if (("POST".equals(this.method) || "PUT".equals(this.method)) && this.content != null) {
                String data = this.content.toString();
                Log.d(TAG, data);
                byte[] postDataBytes = data.getBytes();
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(postDataBytes.length);

                connection.getOutputStream().write(postDataBytes);
            }

            // Try to retrieve the response if no error occured
            try {
                // The status code is recorded first, so it is kept even when reading the body
                // fails below.
                response.setResponseCode(connection.getResponseCode());

                InputStream responseStream = connection.getInputStream();

                if (responseStream != null) {
                    response.parseInputStream(responseStream);
                }
            } catch (IOException e) { //fallback for error responses
                try {
                    InputStream responseStream = connection.getErrorStream();

                    response.parseInputStream(responseStream);
                    response.setError(new NotificareError(response.getResponseData().getString("message"))); //only the message field is passed on
                } catch (NotificareError notificareError) {
                    notificareError.printStackTrace();
                }
            }
        } catch (KeyManagementException e) {
            response.setError(new NotificareError("Something wrong with SSL keys"));
        } catch (NoSuchAlgorithmException e) {
            response.setError(new NotificareError("Something wrong with SSL algorithm"));
        } catch (JSONException e) {
            response.setError(new NotificareError("Invalid JSON response"));
        } catch (IOException e) {
            response.setError(new NotificareError("Something wrong with handling input from HTTP request"));
            e.printStackTrace();
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    /**
     * This method needs to be called to execute the request. It will fire an asynchronous request.
     */
    public void call()
    {
        // Each call() creates a new task, and the reference is dropped once it completes.
        requestAsyncTask = new RequestAsyncTask() {
            @Override
            public void onPreExecute()
            {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onPostExecute(Response response)
            {
                if (callback != null) {
                    callback.onCompleted(response);
                }

                requestAsyncTask = null;
            }
        };

        requestAsyncTask.execute(this); //call asynchronously
    }
}
