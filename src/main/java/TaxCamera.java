import android.content.pm.PackageManager;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.norrelin.taxcamera.MyLoaderActivity;

/**
 * This class handles the passing of the TaxCamera calls to the correct Android
 * system callbacks.
 *
 */
class TaxCamera
{
	private static final String TAG = "TaxCamera";
	
	public boolean isCameraAvailable()
	{		
		return LoaderAPI.getActivity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * Returns 0 as soon as the camera activity is requested. It does not wait for a capture to
	 * finish.
	 */
	public int captureToFile(int device)
	{
		Log.d(TAG, "calling the main activity to create the camera activity");
		MyLoaderActivity.m_MyExtendedActivity.createCameraActivity(device);
		
		return 0;
	}
}
