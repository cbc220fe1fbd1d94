import android.os.AsyncTask;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderActivity;

import lannotro.tagmanager.sdk.TagManager;
import lannotro.tagmanager.sdk.TagSyncEvent;

import java.util.Arrays;
import java.util.List;

/**
 * This class handles the passing of the install lannotro to the correct Android
 * callbacks based on the analytics from lannotro.
 *
 */
class TaxLannotro
{
	private static final String TAG = "TaxLannotro";
	
	public boolean isLannotroAvailable()
	{
		// Always reports the lannotro library as available.
		return true;
	}
	
	public void initLannotro()
	{
		Log.d(TAG, "initLannotro:start");
		TagManager.initialize(LoaderActivity.m_Activity);
		Log.d(TAG, "initLannotro:fisnish");
	}
	
	/**
	 * When both arrays are given, tagEventValues needs at least as many entries as tagEventKeys.
	 * Otherwise get(i) throws. If either array is null, the event is sent with no extras.
	 */
	public void sendLannotroEvent(String tagid, String tagKey, String[] tagEventKeys, String[] tagEventValues)
	{
		Log.d(TAG, "sendLannotroEvent:" + tagid + "::" + tagKey);
		
		// Build the event keys and values into lists.
		List<String> eventKeys = null;
		List<String> eventValues = null;
		
		if( tagEventKeys != null )
		{
			eventKeys = Arrays.asList( tagEventKeys );
		}
		
		if( tagEventValues != null )
		{
			eventValues = Arrays.asList( tagEventValues );
		}
		
		// Build the event
		TagSyncEvent.Builder builder = new TagSyncEvent.Builder(new String[]{tagid}, tagKey);
		
		if( eventKeys != null && eventValues != null )
		{
			for (int i=0; i < eventKeys.size(); i++)
			{
				builder.withExtra(eventKeys.get(i), eventValues.get(i));
			}			
		}

		TagSyncEvent mySyncEvent = builder.build();
		Log.d(TAG, "sendLannotroEvent:built event");
		
		// Requires initLannotro to have run first, because the background task fires through
		// TagManager.getSdk().
		new SendTheEvent().execute(mySyncEvent);
		
	}

	   /* Async task to send the event in background
	    * executing it on main thread could block the UI. 
	    */	
	   	private class SendTheEvent extends AsyncTask<TagSyncEvent, Void, Boolean>
	   	{
	   		@Override
	   		protected Boolean doInBackground(TagSyncEvent... params)
	   		{
	   			Log.v(TAG, "SendTheEvent::doInBackground");
	   			
	   			TagSyncEvent event = params[0];
	   			TagManager.getSdk().fireEvent(event);

	   			Log.v(TAG, "SendTheEvent:sent");
	   			
	   			return true;
	   		}
	   	}
}
