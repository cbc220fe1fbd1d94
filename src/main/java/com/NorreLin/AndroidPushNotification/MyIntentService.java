package com.NorreLin.AndroidPushNotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

public class MyIntentService extends IntentService
{
	static final String TAG = "AndroidPushNotification";
	
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public MyIntentService()
	{
		super("MyIntentService");
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time.
	 */
	@Override
	public final void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

	    // Empty or missing extras skip all handling, but the wake lock is still released below.
	    if (extras != null	&& !extras.isEmpty()	&& (gcm != null)) 	{  // has effect of unparcelling Bundle
	      
		    // The getMessageType() intent parameter must be the intent you received
		    // in your BroadcastReceiver.
		    String messageType = gcm.getMessageType(intent);

	    	/*
	         * Filter messages based on message type. Regular messages are handled,
	         * send errors and any other message types are only logged.
	         */
	        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
	        {
	            Log.v(TAG, "receive error: " + extras.toString());
	        } 
	        else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
	        {
	            Log.i(TAG, "Received: " + extras.toString());

	            // Handle the message
	            handleMessage(intent.getStringExtra("message"));
	        }
	        else 
	        {
	            Log.v(TAG, "receive unknown: " + extras.toString());
	        } 
	    }
	    
	    /*
	     * Release the wake lock provided by the WakefulBroadcastReceiver.
	     */
	    MyBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	static public void handleRegistration(String id) 
	{
		Log.i(TAG, "handleRegistration ID: " + id);

		registerDevice(id);
	}
	
	static public void handleUnRegister(String regid)
	{
		Log.i(TAG, "handleUnRegister ID: " + regid);
		unRegisterDevice(regid);
	}
	
	private void handleMessage(String message)
	{
		try
		{
			receivedMessage(message);
		}
		catch(UnsatisfiedLinkError e)
		{
			Log.v(TAG, "handleMessage exception: " + e.getMessage());
		}	
		
		LoaderActivity activity = LoaderAPI.getActivity();
		// The notification needs a context from the running loader activity; without one, the
		// message is only traced.
		if(activity != null)
		{
			generateNotification(activity, message);
		}
		else
		{
			LoaderAPI.trace("******************MyIntentService::handleMessage: NO CONTEXT!!");
		}
	}
	
	private void generateNotification(Context context, String message)
	{
		long when = System.currentTimeMillis();
		
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Brings an existing instance of the app to the front instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		Notification notification = new Notification(R.drawable.common_signin_btn_icon_disabled_dark, message, when);
		
		notification.setLatestEventInfo(context, "ExampleApp", message, contentIntent);
		
		// The notification is removed once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// A fixed ID of 0 makes each new message replace the previous notification rather than add
		// another.
		notificationManager.notify(0, notification);
	}
	
	native private static void registerDevice(String regId);
	native private static void unRegisterDevice(String regId);
	native private static void receivedMessage(String message);

}
