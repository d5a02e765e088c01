package re.notifica.push.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

import re.notifica.Notificare;

/**
 * Receives GCM's intents and hands them to PushService. An app declares it in its manifest with
 * PushService.
 */
public class PushReceiver extends GCMBroadcastReceiver
{
    @Override
    protected String getGCMIntentServiceClassName(Context context)
    {
        return Notificare.DEFAULT_INTENT_SERVICE_CLASS_NAME;
    }
}
