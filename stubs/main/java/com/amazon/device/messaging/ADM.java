/*
 * Stand-in for Amazon Device Messaging (a push service, not rebuilt). ADM is supported when its
 * service package is installed on the device. Registration gives this app an id, kept in the
 * stand-in's own preferences, and completes later through a REGISTRATION broadcast to the app.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public class ADM {
    public static final String SERVICE_PACKAGE = "com.amazon.device.messaging";
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSupported() {
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getRegistrationId() {
        return preferences().getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        String id = "amzn1.adm-registration." + UUID.randomUUID();
        preferences().edit().putString(EXTRA_REGISTRATION_ID, id).commit();
        Intent registered = new Intent(ACTION_REGISTRATION);
        registered.setPackage(context.getPackageName());
        registered.addCategory(context.getPackageName());
        registered.putExtra(EXTRA_REGISTRATION_ID, id);
        context.sendBroadcast(registered);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(SERVICE_PACKAGE, Context.MODE_PRIVATE);
    }
}
