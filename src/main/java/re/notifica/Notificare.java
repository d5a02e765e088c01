package re.notifica;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.api.NotificareCallback;
import re.notifica.api.Request;
import re.notifica.api.Response;

/**
 * Entry point of the SDK: launch() loads the configuration and checks GCM, enableNotifications()
 * obtains a device id, and registerDevice() sends it to the API.
 */
public class Notificare
{
    /**
     * Notificare's tag for log messages
     */
    protected static final String TAG = "Notificare";

    /**
     * Notificare's SDK version constants
     */
    public static final int SDK_VERSION_CODE = 100;
    public static final String SDK_VERSION_NAME = "1.0.0";

    /**
     * Notificare's default intent service class
     */
    public static final String DEFAULT_INTENT_SERVICE_CLASS_NAME = "re.notifica.push.gcm.PushService";

    /**
     * Notificare's Intent Constants
     */
    public static final String INTENT_ACTION_NOTIFICATION_RECEIVED = "re.notifica.intent.action.NotificationReceived";
    public static final String INTENT_ACTION_NOTIFICATION_OPENED = "re.notifica.intent.action.NotificationOpened";
    public static final String INTENT_ACTION_REGISTRATION_FINISHED = "re.notifica.intent.action.RegistrationFinished";
    public static final String INTENT_ACTION_ERROR = "re.notifica.intent.action.Error";

    public static final String INTENT_EXTRA_ALERT = "re.notifica.intent.extra.Alert";
    public static final String INTENT_EXTRA_SOUND = "re.notifica.intent.extra.Sound";
    public static final String INTENT_EXTRA_NOTIFICATION_ID = "re.notifica.intent.extra.NotificationId";
    public static final String INTENT_EXTRA_DEVICE_ID = "re.notifica.intent.extra.DeviceId";
    public static final String INTENT_EXTRA_ERROR_MESSAGE = "re.notifica.intent.extra.ErrorMessage";

    /**
     * Singleton object pattern is used in Notificare
     * shared() instance is used to get the one and only instance of Notificare's class
     */
    private static final Object lock = new Object();
    private static Notificare shared;

    /**
     * Creation and read happen under one lock, so callers racing on first use all get the same
     * instance. Request, PushService and the receivers all read context, properties and receiver
     * class from it.
     */
    public static Notificare shared()
    {
        final Notificare result;

        synchronized(lock) {
            if(shared == null) {
                shared = new Notificare();
            }
            result = shared;
        }

        return result;
    }


    private Notificare()
    {
        Log.d(TAG, "New Notificare instance created, should only happen once");
    }

    /**
     * Notificare's Application context
     */
    private Context applicationContext;

    /**
     * Notificare's default properties
     */
    private Properties properties;

    /**
     * Notificare's setup boolean
     */
    private Boolean setup = false;

    /**
     * Returns the app's version code as an int.
     * @return the app's version code as an int
     */
    public int getAppVersionCode()
    {
        try {
            // Falls back to 0 when the package lookup fails, so callers always get a number.
            return getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "App Version not found");
            return 0; //default value
        }
    }

    /**
     * Returns the app's version name as a string.
     * @return the app's version name as a string
     */
    public String getAppVersionName()
    {
        try {
            return getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "App Version not found");
            return "unknown"; //default value
        }
    }

    /**
     * Returns the Notificare SDK version code as an int.
     * @return the Notificare SDK version code as an int
     */
    public int getSDKVersionCode()
    {
        return SDK_VERSION_CODE;
    }

    /**
     * Returns the Notificare SDK version name as a string.
     * @return the Notificare SDK version name as a string
     */
    public String getSDKVersionName()
    {
        return SDK_VERSION_NAME;
    }

    /**
     * Returns the application name (label) as a string.
     * @return the application name as a string
     */
    public String getApplicationName()
    {
        try {
            return (String) getApplicationContext().getPackageManager().getApplicationLabel(getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "App Version not found");
            return "unknown"; //default value
        }
    }

    /**
     * The application context is set by launch()
     * @param context API context
     */
    protected void setApplicationContext(Context context)
    {
        this.applicationContext = context;
    }

    /**
     * The default application context can be used by calling Notificare.shared().getApplicationContext();
     * @return application context
     */
    public Context getApplicationContext()
    {
        return this.applicationContext;
    }

    /**
     * Returns the current default properties.
     * @return current Notificare properties
     */
    public Properties getProperties()
    {
        // Loaded on first use. Before launch() the context is not set, and getDefaultProperties()
        // throws.
        if (this.properties == null) {
            this.properties = this.getDefaultProperties();
        }
        return this.properties;
    }

    /**
     * Every broadcast built by the SDK targets this class explicitly, so it must be set before
     * enableNotifications() or any GCM callback.
     */
    private Class<? extends BroadcastReceiver> intentReceiver;

    public void setIntentReceiver(Class<? extends BroadcastReceiver> intentReceiver)
    {
        this.intentReceiver = intentReceiver;
    }

    public Class<? extends BroadcastReceiver> getIntentReceiver()
    {
        return this.intentReceiver;
    }

    /**
     * Returns the Notificare default properties as defined in assets/notificareconfig.properties.
     * @return Notificare default properties
     */
    private Properties getDefaultProperties()
    {
        // The context is only set by launch(), so this guard raises a clear error instead of
        // reading assets through a null context.
        if (!this.setup) {
            throw new RuntimeException("Please call launch() first.");
        }

        Properties properties = new Properties();

        // A missing or unreadable asset is only logged and yields an empty Properties object.
        // Later getProperty() calls then return null.
        try (InputStream strm = this.applicationContext.getAssets().open("notificareconfig.properties")) {
            properties.load(strm);

            System.out.println("The properties are now loaded");
        } catch (IOException e)
        {
            System.err.println("Failed to open Notificare config property file");
            e.printStackTrace();
        }
        return properties;
    }

    public void launch(Application application)
    {
        // Runs at most once per process. A second call throws even if the first one failed part
        // way.
        if (this.setup) {
            throw new RuntimeException("You can only call launch() once.");
        }

        this.setup = true;

        this.setApplicationContext(application.getApplicationContext());

        this.properties = getDefaultProperties(); //set Notificare's default properties

        // These GCMRegistrar checks throw when the device or manifest does not meet GCM
        // requirements. That happens after setup is already true, so launch() cannot be retried.
        GCMRegistrar.checkDevice(application);
        GCMRegistrar.checkManifest(application);
    }

    /**
     * The receiver gets REGISTRATION_FINISHED either way. For a new registration it comes later
     * from PushService.onRegistered(); for a stored id it is sent right here.
     */
    public void enableNotifications()
    {
        if (!this.setup) {
            throw new RuntimeException("Please call launch() first.");
        }

        final String deviceId = GCMRegistrar.getRegistrationId(this.getApplicationContext());

        // GCMRegistrar reports no stored registration as an empty id. Only then is a new
        // registration requested with the configured gcmSender.
        if (deviceId.equals("")) {
            GCMRegistrar.register(this.getApplicationContext(), this.properties.getProperty("gcmSender"));
        } else {
            // The API registration state is only logged. The stored id is broadcast in both
            // branches.
            if (GCMRegistrar.isRegisteredOnServer(this.getApplicationContext())) {
                Log.d(TAG, "Already registered on API");
            } else {
                Log.d(TAG, "Not yet registered on API");
            }

            Intent intent = new Intent(this.getApplicationContext(), this.getIntentReceiver());
            intent.setAction(INTENT_ACTION_REGISTRATION_FINISHED);
            intent.putExtra(INTENT_EXTRA_DEVICE_ID, deviceId);

            this.getApplicationContext().sendBroadcast(intent);
        }
    }

    public void registerDevice(String deviceID)
    {
        registerDevice(deviceID, null, null);
    }

    public void registerDevice(String deviceID, String userID)
    {
        registerDevice(deviceID, userID, null);
    }

    /**
     * userID and userName are left out of the JSON when null. The request runs asynchronously and
     * its outcome is only logged. On a JSON or URL error no request is sent.
     */
    public void registerDevice(String deviceID, String userID, String userName)
    {
        Request request = null;
        JSONObject postData = new JSONObject();
        try
        {
            postData.put("deviceID", deviceID);

            if (userID != null) {
                postData.put("userID", userID);
            }

            if (userName != null) {
                postData.put("userName", userName);
            }

            postData.put("osVersion", Build.VERSION.RELEASE);
            postData.put("appVersion", this.getAppVersionName());
            postData.put("sdkVersion", this.getSDKVersionName());
            postData.put("platform", "Android");

            // secure=true makes Request add Basic authorization built from the configured
            // application key and secret.
            request = new Request(new URL(this.getProperties().getProperty("apiUrl", "https://push.api.example") + "/device"), "POST", true, postData, new NotificareCallback() {
                @Override
                public void onStart() {
                    Log.d(TAG, "Request started");
                }

                @Override
                public void onCompleted(Response response) {
                    Log.d(TAG, String.valueOf(response.getResponseCode()));

                    if (response.getError() != null) {
                        Log.d(TAG, response.getError().getMessage());
                    } else {
                        Log.d(TAG, response.getResponseString());
                    }
                }
            });
            request.call();
        } catch (JSONException e) {
            Log.d(TAG, "JSON error");
        } catch (MalformedURLException e) {
            Log.d(TAG, "Invalid URL");
            e.printStackTrace();
        }
    }

}
