/*
 * Shows the camera preview on a SurfaceView and draws four red corner brackets over it. onDraw
 * records the bracket corners, which getOverlayRect hands to CameraActivity for cropping. Touching
 * the view triggers autofocus. The surface callbacks registered in setCamera start the preview
 * when the surface appears and stop it when the surface goes away.
 */
package com.norrelin.taxcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback  {
    
    private static final String TAG = "CameraView";
    /**
     * Length in pixels of each bracket arm.
     */
    private static final int OVERLAY_LENGTH = 100;
    private static final double OVERLAY_RATIO = 1.66;
    
    SurfaceHolder mHolder;
    Camera mCamera;
    Context mContext;
    Paint paint;
    /**
     * Written only by onDraw, so they hold the bracket corners from the last draw.
     */
    private int mY1,mY2,mX1,mX2;
    
    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDraw();
        mContext = context;
    }
    
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDraw();
        mContext = context;
    }
    
    public CameraView(Context context) {
        super(context);
        initDraw();
        mContext = context;
    }
    
    /**
     * The axes are swapped: left and right come from Y values, top and bottom from X values.
     * trimImage scales them to match. A new Rect is returned each time because the caller modifies
     * it.
     */
    public Rect getOverlayRect() {
        return new Rect(mY1,mX1,mY2,mX2);
    }
    
    private void initDraw() {
        // A SurfaceView skips onDraw by default; this turns drawing on so the brackets appear.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeWidth(10);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean motionFlag;
        // Autofocus runs on each finger-down while a camera is set. The result is only logged.
        if ( event.getActionMasked() == MotionEvent.ACTION_DOWN ) {
            if ( mCamera != null ) {
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if ( success ) {
                            Log.i(TAG, "onAutoFocus:SUCCESS");
                        }
                    }
                });
            }
            motionFlag = true;
        } else {
            motionFlag = false;
        }
        // Returning true only for ACTION_DOWN claims the gesture, so later events of that touch
        // also reach this view.
        return motionFlag;
    }
    
    
    /**
     * A null camera only clears the field; the holder and callback are left as they are. A
     * non-null camera registers this view for surface events and switches the camera to
     * FOCUS_MODE_AUTO.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        if ( mCamera != null ) {
            mHolder = getHolder();
            mHolder.addCallback(this);
            
            // Make the camera autofocus
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.setParameters(parameters);
            
            requestLayout();
        }
    }
    
    public void switchCamera(Camera camera) {
        setCamera(camera);
        try {
            camera.setPreviewDisplay(mHolder);
        } catch (IOException exception) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.setParameters(parameters);
        requestLayout();
    }
    
    
    @Override
    public void onDraw(Canvas canvas) {
        // For a 480x800 canvas at density 1: mX1=80, mX2=400, mY1=53, mY2=800-53-50=697.
        int x = canvas.getWidth();
        int y = canvas.getHeight();
        int width = x / 6;
        int height = y / 15;
        
        mX1 = width;
        mX2 = x - width;
        mY1 = height;
        // The bottom corners are raised by a further 50 dp on top of the y/15 margin.
        mY2 = y - height - CameraActivity.dipToPixels(mContext, 50);
        canvas.drawLine(mX1, mY1, mX1 + OVERLAY_LENGTH, mY1, paint);
        canvas.drawLine(mX1, mY1, mX1, mY1 + OVERLAY_LENGTH, paint);
        
        canvas.drawLine(mX2, mY1, mX2 - OVERLAY_LENGTH, mY1, paint);
        canvas.drawLine(mX2, mY1, mX2, mY1 + OVERLAY_LENGTH, paint);
        
        canvas.drawLine(mX1, mY2, mX1 + OVERLAY_LENGTH, mY2, paint);
        canvas.drawLine(mX1, mY2, mX1, mY2 - OVERLAY_LENGTH, paint);
        
        canvas.drawLine(mX2, mY2, mX2 - OVERLAY_LENGTH, mY2, paint);
        canvas.drawLine(mX2, mY2, mX2, mY2 - OVERLAY_LENGTH, paint);
    }
    
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // intentionally left blank
    }
    
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, tell the camera where to draw.
        try {
            // Preview starts only when a camera is already set. An IOException is only logged.
            if ( mCamera != null ) {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            }
        } catch (IOException exception) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
    }
    
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if ( mCamera != null ) {
            // Stops the preview when the surface goes away. After onPause this finds null, because
            // setCamera(null) ran first.
            mCamera.stopPreview();
        }
    }
}
