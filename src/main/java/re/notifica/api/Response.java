package re.notifica.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.NotificareError;

/**
 * The outcome of a Request: its status code, its body as a string and as JSON, and an error if any.
 */
public class Response
{
    private int responseCode;
    private String responseString;
    private JSONObject responseData;
    private NotificareError error;

    public int getResponseCode()
    {
        return this.responseCode;
    }

    public void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }

    /**
     * Reads the whole body; it must be a JSON object.
     */
    public void parseInputStream(InputStream stream) throws IOException, JSONException
    {
        if (stream == null) {
            throw new IOException("No response body");
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;

        while ((length = stream.read(buffer)) != -1) {
            body.write(buffer, 0, length);
        }

        this.responseString = body.toString("UTF-8");
        this.responseData = new JSONObject(this.responseString);
    }

    public String getResponseString()
    {
        return this.responseString;
    }

    public JSONObject getResponseData()
    {
        return this.responseData;
    }

    public NotificareError getError()
    {
        return this.error;
    }

    public void setError(NotificareError error)
    {
        this.error = error;
    }
}
