/*
 * Marmalade loader activity that stores a static reference to itself in onCreate.
 * createCameraActivity uses that reference to start CameraActivity on the UI thread, passing the
 * native flags as the "flags" extra. onCreate must have run before the posted task executes.
 */
package com.norrelin.taxcamera;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderActivity;

public class MyLoaderActivity extends LoaderActivity {

    private static final String TAG = "MyLoaderActivity";
    
    public MyLoaderActivity() {
        Log.d(TAG, "Created Main - extended LoaderActivity");
    }
    /**
     * Set in onCreate and used as the Context when the camera intent is built.
     */
    public static MyLoaderActivity m_MyExtendedActivity;
    
    public int createCameraActivity(int param) {
        Log.d(TAG, "Creating camera activity");
        final int f = param;
        
        // Starting the activity is posted to the UI thread, so the method returns 0 before
        // CameraActivity is launched.
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(m_MyExtendedActivity, CameraActivity.class);
                Log.d(TAG, "starting the camera activity");
                intent.putExtra("flags", f);
                startActivity(intent);
                Log.d(TAG, "camera activity started");
            }
        });
        
        return 0;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate of Main");
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, so the reference exists only once creation has completed.
        m_MyExtendedActivity = MyLoaderActivity.this;
    }
}
