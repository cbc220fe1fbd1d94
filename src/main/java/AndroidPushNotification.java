import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.NorreLin.AndroidPushNotification.MyIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ideaworks3d.marmalade.LoaderAPI;

import java.io.IOException;

/**
 * This class handles the passing of the push notification registration calls to the correct Android
 * callbacks based the gcm push notification service.
 *
 */
class AndroidPushNotification
{
	/**
	 * Log tag shared with MyIntentService, so registration and message logs from both classes
	 * filter together.
	 */
	static final String TAG = "AndroidPushNotification";

	Context context;
	GoogleCloudMessaging gcm;

	public boolean AndroidPushNotificationStart()
	{
		// Uses the application context rather than the activity itself, so the GCM instance does
		// not hold on to the activity.
		context = LoaderAPI.getActivity().getApplicationContext();
		
		try
		{
			// Registration is attempted only when Play Services reports SUCCESS; otherwise
			// checkPlayServices has already shown a dialog or logged.
			if(checkPlayServices())
			{ 
				gcm = GoogleCloudMessaging.getInstance(context);
				 
				registerDevice();
			}
		}
		catch(NoClassDefFoundError e)
		{
			Log.v(TAG, "Push Notification Creation Failed::" + e.getMessage());
		}
		catch(IllegalStateException e)
		{
			Log.v(TAG, "Push Notification Creation Failed::" + e.getMessage());
		}
		
        return false;
	}
	
	/**
	 * Safe to call whether or not start succeeded, since gcm stays null when Play Services was
	 * unavailable.
	 */
	public void AndroidPushNotificationDestroy()
	{
		if(gcm != null)
		{
			gcm.close();
		}
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from the Google Play
	 * Store or enable it in the device's system settings. 
	 */
	private boolean checkPlayServices()
	{
		boolean success = false;
			
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				// 9000 is the request code the error dialog reports back to the activity when it
				// closes.
				GooglePlayServicesUtil.getErrorDialog(resultCode, LoaderAPI.getActivity(), 9000).show();
			}
			else
			{
				Log.i(TAG, "This device is not supported.");
			}
		}
		else
		{
			success = true;
		}
		
		return success;
	}
	
	/**
	 * gcm.register performs network I/O and blocks, so it runs on a background thread.
	 */
	private void registerDevice()
	{
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				try
				{
					if(gcm == null)
					{
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					
					String regid = gcm.register(MyIntentService.SENDER_ID);
					
					MyIntentService.handleRegistration(regid);
				}
				catch(IOException e)
				{
					Log.v(TAG, "Error :" + e.getMessage());
				}
				
				return true;
			}
		}.execute(null, null, null);
		
	}
	
}
