package re.notifica.example;

import android.app.Application;

import re.notifica.Notificare;

/**
 * Starts the SDK, names the app's receiver and asks for a device id.
 */
public class ExampleApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Notificare.shared().launch(this);
        Notificare.shared().setIntentReceiver(ExampleReceiver.class);
        Notificare.shared().enableNotifications();
    }
}
