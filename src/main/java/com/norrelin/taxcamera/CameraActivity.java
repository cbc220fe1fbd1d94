/*
 * Runs a full-screen camera screen that native code opens with a "flags" extra. The picture is
 * cropped to the overlay drawn by CameraView and the result is reported through the native
 * captureCallback. onCreate builds the layout and picks a camera, onResume opens the camera and
 * hands it to the preview, and onPause releases it. Snap decodes the JPEG, crops it and writes it
 * to img_temp.jpg in the cache directory; redo restarts the preview and accept sends the saved
 * path. mSucess is shared state: it turns true once a result has been sent, so the onPause that
 * follows finish() does not add a cancel.
 */
package com.norrelin.taxcamera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Full-screen capture screen. Every outcome is reported once through captureCallback: success on
 * accept, CAMERA_ERROR_FILE when the picture can't be decoded or written, CAMERA_ERROR_CANCELED
 * when the screen is left without accepting.
 */
public class CameraActivity extends Activity {
    
    private static final String TAG = "CameraActivity";
    
    /**
     * Option bits for mFlags. CAMERA_USE_FLASH is 0, so it stands for no bits set.
     */
    public static final int CAMERA_USE_FLASH = 0;
    public static final int CAMERA_AUTO_FOCUS = (1 << 0);
    public static final int CAMERA_USE_OVERLAY = (1 << 1);
    public static final int CAMERA_ERROR_NONE        = 0;
    public static final int CAMERA_ERROR_NOT_FOUND   = 1;
    public static final int CAMERA_ERROR_UNAVAIL     = 2;
    public static final int CAMERA_ERROR_DEVICE      = 3;
    public static final int CAMERA_ERROR_UNSUPPORTED = 4;
    public static final int CAMERA_ERROR_FILE        = 5;
    public static final int CAMERA_ERROR_CANCELED    = 6;
    public static final int CAMERA_ERROR_UNKNOWN     = 99;
    /**
     * mFlags must equal 99 exactly for the debug gallery copy. A value with any other bit added
     * would not match.
     */
    public static final int CAMERA_DEBUG = 99;
    
    private int mFlags = CAMERA_USE_FLASH;
    
    private CameraView mPreview;
    private ImageButton snapButton;
    private ImageButton redoButton;
    private ImageButton acceptButton;
    
    /**
     * Non-null only between onResume and onPause.
     */
    Camera mCamera;
    /**
     * Stays 0 unless a back-facing camera is found, so the first camera is used by default.
     */
    private int defaultCameraId;
    
    /**
     * True once a result has been sent, either by accept or by finishWithError.
     */
    private boolean mSucess;
    /**
     * Set at the start of each successful write and never cleared by redo, so accept sends the
     * latest snap's path.
     */
    private String mFilePath;
    
    /**
     * Result object handed to captureCallback. m_Status holds one of the CAMERA_ERROR_* codes, and
     * m_filePath holds the saved JPEG's path on success or null on error.
     */
    static class CaptureStruct {
        public int m_Status;
        public String m_filePath;
    }
    
    private static native void captureCallback(CaptureStruct captureStruct);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSucess = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the key is absent, which equals CAMERA_USE_FLASH.
            mFlags = extras.getInt("flags");
        }
        
        // The window feature must be requested before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(createLayout());
        
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        // Every camera is scanned and the last back-facing one wins. For example, back cameras at
        // indices 0 and 2 give 2.
        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                defaultCameraId = camIdx;
            }
        }
    }
    
    private LinearLayout createLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        
        mPreview = new CameraView(this);
        // Height 0 with weight 1 lets the preview take all the vertical space left after the
        // button row.
        mPreview.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    
        RelativeLayout buttons = new RelativeLayout(this);
        buttons.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        
        int buttonWidth = dipToPixels(this, 80);
        int buttonHeight = dipToPixels(this, 50);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        // Snap sits in the centre, in the same spot as the space between redo and accept.
        // showCameraButton keeps snap and the redo/accept pair from showing together.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        snapButton = new ImageButton(this);
        snapButton.setLayoutParams(params);
        snapButton.setOnClickListener(mOnSnap);
        snapButton.setImageResource(android.R.drawable.ic_menu_camera);
        
        // empty space to separate the two buttons
        RelativeLayout.LayoutParams paramsEmpty = new RelativeLayout.LayoutParams(buttonHeight, LayoutParams.WRAP_CONTENT);
        paramsEmpty.addRule(RelativeLayout.CENTER_HORIZONTAL);
        Space space = new Space(this);
        // An ID is required so the RIGHT_OF and LEFT_OF rules below can refer to the space.
        space.setId(555);
        space.setLayoutParams(paramsEmpty);
        
        RelativeLayout.LayoutParams acceptParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        acceptParams.addRule(RelativeLayout.RIGHT_OF, space.getId());
        acceptButton = new ImageButton(this);
        acceptButton.setLayoutParams(acceptParams);
        acceptButton.setOnClickListener(mOnAccept);
        acceptButton.setImageResource(android.R.drawable.ic_menu_save);
        
        RelativeLayout.LayoutParams redoParameters = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        redoParameters.addRule(RelativeLayout.LEFT_OF, space.getId());
        redoButton = new ImageButton(this);
        redoButton.setLayoutParams(redoParameters);
        redoButton.setOnClickListener(mOnRedo);
        redoButton.setImageResource(android.R.drawable.ic_menu_revert);
        
        buttons.addView(snapButton);
        buttons.addView(space);
        buttons.addView(acceptButton);
        buttons.addView(redoButton);
        
        layout.addView(mPreview);
        layout.addView(buttons);
        return layout;
    }
    
    /**
     * Turns the display rotation into degrees and combines it with the chosen camera's mounting
     * angle, then sets the preview rotation. mCamera must already be open.
     */
    public void setCameraDisplayOrientation() {
        
    
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(defaultCameraId, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
    
        int difference;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            difference = (info.orientation + degrees) % 360;
            // Front camera with orientation 270 and display at 0 degrees: 270, then (360 - 270) %
            // 360 = 90, which undoes the mirrored preview.
            difference = (360 - difference) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back camera with orientation 90 and display at 0 degrees gives (90 - 0 + 360) % 360
            // = 90. Adding 360 keeps the result non-negative when degrees is larger.
            difference = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(difference);
    }
    
    /**
     * Converts dp to pixels with the display density and truncates the result. For example, 80 dp
     * at density 1.5 gives 120 px.
     */
    public static int dipToPixels(Context context, int dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened here rather than in onCreate so that each onPause can release it
        // and each resume can take it back.
        mCamera = Camera.open(defaultCameraId);
        // setCamera registers the surface callback. The preview then starts once the surface
        // exists.
        mPreview.setCamera(mCamera);
        setCameraDisplayOrientation();
        showCameraButton(true);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if ( mCamera != null ) {
            // The camera is detached from the view before it is released, so later surface
            // callbacks find null instead of a released camera.
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
        // Any pause without a sent result counts as a cancel and ends the screen. Leaving the app
        // therefore ends the capture.
        if (!mSucess) {
            finishWithError(CAMERA_ERROR_CANCELED);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    public OnClickListener mOnSnap = new OnClickListener() {
    
        @Override
        public void onClick(View view) {
            if ( mCamera != null ) {
                // Only the JPEG callback is given. The preview stops after takePicture, which is
                // why redo calls startPreview.
                mCamera.takePicture(null, null, new PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] data, Camera camera) {
                        
                        Log.i(TAG, "PictureCallback:SUCCESS");
                        // Switches to redo and accept as soon as the picture arrives; a failed
                        // decode or write then ends the activity with CAMERA_ERROR_FILE.
                        showCameraButton(false);
                        // decodeByteArray returns null for data it cannot decode, and that case
                        // leads to CAMERA_ERROR_FILE below.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data,0,data.length);
                        if (bitmap != null) {
                            // Crops to the overlay coordinates recorded by the most recent
                            // CameraView.onDraw.
                            bitmap = trimImage(bitmap);
                            try {
                                // An error is reported only when the cache directory is missing
                                // and also cannot be created.
                                if (getCacheDir().exists() == false && getCacheDir().mkdirs() == false) {
                                    Log.d(TAG,"failed to create directory");
                                    finishWithError(CAMERA_ERROR_FILE);
                                } else {
                                    // Uses a fixed file name, so each snap overwrites the previous
                                    // file.
                                    File outputFile = new File(getCacheDir(), "img_temp.jpg");
                                    mFilePath = outputFile.getAbsolutePath();
                                    FileOutputStream fos = new FileOutputStream(outputFile);
                                    boolean success;
                                    try {
                                        // Writes at JPEG quality 90. The stream is closed in
                                        // finally even if compress throws, and a false result
                                        // reports CAMERA_ERROR_FILE after the close.
                                        success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                        fos.flush();
                                    } finally {
                                        fos.close();
                                    }
                                    if (mFlags == CAMERA_DEBUG) saveToGallery(bitmap);
                                    if (!success) finishWithError(CAMERA_ERROR_FILE);
                                }
                            } catch (Exception e) {
                                // A failed write ends the activity with CAMERA_ERROR_FILE.
                                e.printStackTrace();
                                finishWithError(CAMERA_ERROR_FILE);
                            }
                        } else {
                            finishWithError(CAMERA_ERROR_FILE);
                        }
                    } // end method
                }); // end mCamera.takepicture
            } // end if
        } // end onclick
    };
    
    public OnClickListener mOnRedo = new OnClickListener() {
    
        @Override
        public void onClick(View view) {
            // Restarts the preview that takePicture stopped. The old file stays until the next
            // snap overwrites it.
            mCamera.startPreview();
            showCameraButton(true);
        }
    };
    
    public OnClickListener mOnAccept = new OnClickListener() {
    
        @Override
        public void onClick(View view) {
            // Set before the callback and finish so that the following onPause does not report a
            // cancel.
            mSucess = true;
            CaptureStruct captureStruct = new CaptureStruct();
            captureStruct.m_filePath = mFilePath;
            captureStruct.m_Status = CAMERA_ERROR_NONE;
            captureCallback(captureStruct);
            finish();
        }
    };
    
    
    private void saveToGallery(Bitmap bitmap) {
        Time currentTime = new Time();
        MediaStore.Images.Media.insertImage( getContentResolver(), bitmap, "img_" + currentTime.format2445(), "taken by NorreLin" );
    }
    
    private void finishWithError(int err) {
        // Like accept, so that the onPause triggered by finishing does not report a cancel too.
        mSucess = true;
        CaptureStruct captureStruct = new CaptureStruct();
        // An error result never carries a path, even if a file was written.
        captureStruct.m_filePath = null;
        captureStruct.m_Status = err;
        captureCallback(captureStruct);
        finish();
    }
    
    private Bitmap rotateImage(Bitmap bitmap) {
        int orientation;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: orientation = 90; break;
            case Surface.ROTATION_90: orientation = 0; break;
            case Surface.ROTATION_180: orientation = 270; break;
            case Surface.ROTATION_270: orientation = 180; break;
            default: orientation = 0; break;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                     bitmap.getHeight(), matrix, true);
        return bitmap;
    }
    
    
    /**
     * Maps the overlay rectangle from view pixels to bitmap pixels. The rect's horizontal bounds
     * come from view Y values, so they are scaled by bitmap width over preview height, and its
     * vertical bounds by bitmap height over preview width. For a 480x800 preview with rect
     * (53,80,697,400) and a 1600x1200 bitmap: left 53*1600/800=106, right 1394, top
     * 80*1200/480=200, bottom 1000. That gives a 1288x800 crop. Multiplying before dividing keeps
     * integer truncation to a single step.
     */
    private Bitmap trimImage(Bitmap bitmap) {
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        int previewHeight = mPreview.getHeight();
        int previewWidth = mPreview.getWidth();
        Rect r = mPreview.getOverlayRect();
        
        r.left = r.left * bitmapWidth / previewHeight;
        r.right = r.right * bitmapWidth / previewHeight;
        r.top = r.top * bitmapHeight / previewWidth;
        r.bottom = r.bottom * bitmapHeight / previewWidth;
        
        int width = r.right - r.left;
        int height = r.bottom - r.top;
        bitmap = Bitmap.createBitmap(bitmap, r.left, r.top, width, height);
        return bitmap;
    }
    
    private void showCameraButton(boolean show) {
        // VISIBLE and GONE are set in pairs, so snap is shown alone or redo and accept are shown
        // together.
        snapButton.setVisibility(show ? View.VISIBLE : View.GONE);
        redoButton.setVisibility(show ? View.GONE : View.VISIBLE);
        acceptButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
