/*
 * Stand-in for the camera device, set for the whole suite in robolectric.properties. Robolectric's
 * own camera hands the picture callback an empty array; this one takes a real JPEG the size of the
 * camera's preview and, like a device, stops the preview when the picture is taken. Like a device,
 * open() gives the first back-facing camera, or null when there is none.
 */
package device.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    /** Set by a test: what the next picture hands over in place of a JPEG, as a faulty camera would. */
    public static byte[] faultyPicture;

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return Camera.open(id);
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        stopPreview();
        if (jpeg != null && faultyPicture != null) {
            jpeg.onPictureTaken(faultyPicture, camera);
            faultyPicture = null;
        } else if (jpeg != null) {
            Camera.Size size = getParameters().getPreviewSize();
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            canvas.drawColor(Color.DKGRAY);
            canvas.clipRect(size.width / 4, size.height / 4, size.width * 3 / 4, size.height * 3 / 4);
            canvas.drawColor(Color.YELLOW);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
