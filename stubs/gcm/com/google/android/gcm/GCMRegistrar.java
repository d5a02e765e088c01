// Stand-in for Google's GCM client library (no registry serves it): the members the SDK calls.
// register() plays Google's servers: it answers with a new registration id as GCM would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar
{
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar()
    {
    }

    public static void checkDevice(Context context)
    {
        // Only the API level is checked here; Google's class also throws when the Google Services
        // Framework package is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    public static void checkManifest(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";

        try {
            packageManager.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }

        for (String action : new String[] { INTENT_RECEIVE, INTENT_REGISTRATION }) {
            Intent intent = new Intent(action).setPackage(packageName);

            if (packageManager.queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver for action " + action);
            }
        }
    }

    /**
     * Returns the stored id as it is; Google's class clears the id and returns an empty string
     * once the app's version code has changed since the id was stored.
     */
    public static String getRegistrationId(Context context)
    {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context)
    {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void register(Context context, String... senderIds)
    {
        Intent intent = new Intent(INTENT_REGISTRATION).setPackage(context.getPackageName());

        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
        } else {
            intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        }
        context.sendBroadcast(intent);
    }

    static void setRegistrationId(Context context, String registrationId)
    {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
