/*
 * Bridges Amazon Device Messaging callbacks to native code. A new registration ID is encoded as
 * UTF-8, copied into a direct ByteBuffer and passed to registerDevice. An unregistered ID goes to
 * unRegisterDevice as a string. An incoming message with a non-empty "message" extra is first
 * handed to receivedMessage and then shown as a notification that opens the app's launcher
 * activity. Messages are handled only while a loader activity is available.
 */
package com.NorreLin.KindlePushNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.google.android.gms.R;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Handles ADM registration events and incoming ADM messages, forwarding them
 * to the native code and showing a notification for received messages.
 */
public class MyADMMessageHandler extends ADMMessageHandlerBase {
    
    private static final String TAG = "MyADMMessageHandler";
    /**
     * Holds the most recent direct buffer given to registerDevice, so it stays reachable after the
     * native call returns. Each registration replaces it.
     */
    private static ByteBuffer byteBuffer;
    private static native void registerDevice(int length, ByteBuffer buffer);
    private static native void unRegisterDevice(String message);
    private static native void receivedMessage(String message);
    
    public MyADMMessageHandler() {
        super(MyADMMessageHandler.class.getName());
    }
    public MyADMMessageHandler(String className) {
        super(className);
    }
    
    /**
     * Passes the registration ID obtained from ADM to the native code.
     */
    @Override
    protected void onRegistered(String registrationID) {
        // Registration goes through the public static doRegisterDevice, so the same encoding path
        // is used wherever an ID comes from.
        doRegisterDevice(registrationID);
    }

    /**
     * Tells the native code that the given registration ID is no longer valid.
     */
    @Override
    protected void onUnregistered(String registrationId) {
        Log.i(TAG, "onUnregistered ID: " + registrationId);
        unRegisterDevice(registrationId);
    }

    @Override
    protected void onRegistrationError(String error) {
        // Registration errors are only logged; the native side is not told.
        Log.v(TAG, "onRegistrationError error: " + error);
    }
    
    /**
     * Retrieves the message contained in the intent, passes it to the native code
     * and shows a notification for it.
     */
    @Override
    protected void onMessage(Intent intent) {
        Bundle bundle = intent.getExtras();
        LoaderActivity activity = LoaderAPI.getActivity();
        // Both the extras and a running loader activity are required. Otherwise the message is
        // dropped without any log line.
        if ( bundle != null && activity != null) {
            String message = bundle.getString("message");
            // A missing or empty "message" extra is only logged. Otherwise native code receives
            // the text before the notification is posted.
            if ( message != null && message.length() > 0 ) {
                Log.i(TAG, "onMessage message: " + message);
                receivedMessage(message);
                generateNotification(activity, message); 
            } else {
                Log.i(TAG, "onMessage: NO MESSAGE FOUND!");
            }
            
        }
    }

    public static void doRegisterDevice(String registrationID) {
        Log.i(TAG, "doRegisterDevice ID: " + registrationID);
        try {
        // getBytes with a charset name throws a checked exception, so the whole copy sits inside
        // the try.
        ByteBuffer bb = ByteBuffer.wrap(registrationID.getBytes("UTF-8"));
        // A direct buffer is used so native code can reach its memory. Its capacity equals the
        // UTF-8 byte count, for example 3 for "abc".
        byteBuffer = ByteBuffer.allocateDirect( bb.capacity() );
        // Absolute get leaves bb's position unchanged, while relative put advances byteBuffer's
        // position once per byte.
        for (int i=0; i < bb.capacity(); i++) {
            byteBuffer.put(bb.get(i));
        }
        ((Buffer) byteBuffer).rewind();
        registerDevice(registrationID.length(), byteBuffer);
        } catch (Exception e) {
            Log.v(TAG, "doRegisterDevice BUFFER ERROR: " + e.getMessage());
        }
    }

    

    private void generateNotification(Context context, String message) {
        long when = System.currentTimeMillis();
        // Uses the package's own launch intent. CLEAR_TOP together with SINGLE_TOP brings a
        // running instance forward instead of stacking a new one.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Request code 0 and flags 0, so every notification from here maps to the same
        // PendingIntent identity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        
        // The deprecated constructor takes the icon from Play services resources, the message as
        // ticker text and the current time as the timestamp.
        @SuppressWarnings("deprecation")
        Notification notification = new Notification(R.drawable.common_signin_btn_icon_disabled_dark, 
                message, when);
        
        notification.setLatestEventInfo(context, "NorreLin", message, contentIntent);
        
        // The notification is removed when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        
        // The fixed ID 0 means each new message replaces the previous notification rather than
        // adding another.
        notificationManager.notify(0, notification); 
    }

    

}
