import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.NorreLin.KindlePushNotification.MyADMMessageHandler;
import com.amazon.device.messaging.ADM;
import com.ideaworks3d.marmalade.LoaderActivity;

class KindlePushNotification
{
	private static final String TAG = "KindlePushNotification";
   
	/**
	 * Checks in the background whether ADM is supported and starts the registration process if so.
	 */         
	public void kindlePushNotificationStart()
	{
		Log.i(TAG, "kindlePushNotificationStart");
        
        // The kindlePushNotificationStartAsync task is used to perform the registration in the background and help
		// avoid disountinuity of the UI during the time the asynchronous call takes to complete.
       	new kindlePushNotificationStartAsync().execute(LoaderActivity.m_Activity);
	}

	/* Async task to register the Device in background because executing it on main thread could block the UI. 
	 */
	private class kindlePushNotificationStartAsync extends AsyncTask<Context, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Context... context)
		{
			Log.i(TAG, "kindlePushNotificationStartAsync");
			boolean success = false;
			Context appContext = context[0];  
			
			// First make sure that the ADM class is available on the system
			boolean admAvailable = false;
            // On devices without the ADM runtime, constructing ADM would throw
            // NoClassDefFoundError, so class presence is checked by name first.
            try
            {
               Class.forName("com.amazon.device.messaging.ADM");
               admAvailable = true;
            }
            catch (ClassNotFoundException e)
            {
            }
            
            if(admAvailable)
            { 
            	ADM adm = new ADM(appContext);
            	if (adm.isSupported())
            	{
            		// A null ID means the device has never registered. startRegister completes
            		// asynchronously, so no ID is reported from this branch.
            		if (adm.getRegistrationId() == null)
            		{
            			Log.i(TAG, "Start Registering");
            			adm.startRegister();
            		}
            		else
            		{
            			// An existing ID is passed straight to the native side without registering
            			// again.
            			Log.i(TAG, "Registration ID: " + adm.getRegistrationId());
            			MyADMMessageHandler.doRegisterDevice(adm.getRegistrationId());
            		}
		      	
            		success = true;
       			}
            }
            
            // success stays false both when the ADM class is missing and when isSupported is
            // false.
            if(!success)
            {
               	Log.v(TAG, "Push notifications not supported");
            }
            
            return true;
		}
		
	}
}
