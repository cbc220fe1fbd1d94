package com.NorreLin.AndroidPushNotification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ideaworks3d.marmalade.LoaderAPI;

public class MyBroadcastReceiver extends WakefulBroadcastReceiver
{
	/**
	 * Retargets the incoming GCM intent to MyIntentService, keeping its extras. The intent must
	 * reach the service unchanged so that getMessageType can classify it.
	 */
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		LoaderAPI.trace("******************MyBroadcastReceiver::onReceive");
		
		ComponentName comp = new ComponentName(context.getPackageName(), MyIntentService.class.getName());
		
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		
		// Marks the ordered broadcast as handled successfully.
		setResultCode(Activity.RESULT_OK);
	}
}
