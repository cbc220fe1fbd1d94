import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norrelin.express2013.Host;
import com.norrelin.express2013.Main;
import com.norrelin.taxcamera.CameraActivity;
import com.norrelin.taxcamera.CameraView;

import device.camera.ShadowDeviceCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class TaxCameraTest {
    private Main main;
    private ActivityController<CameraActivity> screen;
    private CameraView preview;
    private ViewGroup buttons;

    @Before
    public void deviceWithABackCamera() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(Host.application().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main = Host.launch();
    }

    @Test
    public void theCameraIsAvailableWithTheFeatureOnly() {
        assertTrue(new TaxCamera().isCameraAvailable());

        shadowOf(Host.application().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);

        assertFalse(new TaxCamera().isCameraAvailable());
    }

    @Test
    public void anAcceptedPictureIsWrittenCroppedAndReported() throws Exception {
        open(0);
        Rect overlay = preview.getOverlayRect();

        click(0);

        assertEquals(View.GONE, buttons.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, buttons.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, buttons.getChildAt(3).getVisibility());
        File file = new File(screen.get().getCacheDir(), "img_temp.jpg");
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        byte[] bytes = Files.readAllBytes(file.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        Camera.Size size = camera().getParameters().getPreviewSize();
        assertEquals(overlay.right * size.width / preview.getHeight() - overlay.left * size.width / preview.getHeight(), picture.getWidth());
        assertEquals(overlay.bottom * size.height / preview.getWidth() - overlay.top * size.height / preview.getWidth(), picture.getHeight());

        click(2);
        screen.pause().stop().destroy();

        assertEquals("CameraActivity.captureCallback m_Status=0 m_filePath=" + file.getAbsolutePath(),
                Host.awaitTrace("CameraActivity.captureCallback"));
        assertTrue(screen.get().isFinishing());
        assertEquals(1, Host.traces().size());
        assertEquals(0, shadowOf(Host.application().getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void aPictureThatCannotBeWrittenOrDecodedReportsAFileErrorOnce() throws Exception {
        open(0);
        new File(screen.get().getCacheDir(), "img_temp.jpg").mkdirs();
        click(0);
        screen.pause().stop().destroy();

        assertEquals(List.of("CameraActivity.captureCallback m_Status=5 m_filePath=null"), Host.traces());
        assertTrue(screen.get().isFinishing());

        open(0);
        ShadowDeviceCamera.faultyPicture = new byte[]{1, 2, 3};
        click(0);
        screen.pause().stop().destroy();

        assertEquals(2, Host.traces().size());
        assertEquals("CameraActivity.captureCallback m_Status=5 m_filePath=null", Host.traces().get(1));
    }

    @Test
    public void aDeviceWithOnlyAFrontCameraOpensIt() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        open(0);

        assertNotNull(camera());
    }

    @Test
    public void redoReturnsToThePreview() {
        open(0);
        click(0);
        assertFalse(shadowOf(camera()).isPreviewing());

        click(3);

        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(View.VISIBLE, buttons.getChildAt(0).getVisibility());
        assertEquals(View.GONE, buttons.getChildAt(2).getVisibility());
    }

    @Test
    public void leavingWithoutAcceptReportsCanceled() throws Exception {
        open(0);

        screen.pause();

        assertEquals("CameraActivity.captureCallback m_Status=6 m_filePath=null", Host.awaitTrace("CameraActivity.captureCallback"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void flags99AlsoSavesToTheGallery() {
        open(99);

        click(0);

        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(Host.application().getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void aTouchOnThePreviewAsksForFocus() {
        open(0);

        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    /** Captures as the game does, starts the screen it asked for and draws the preview once. */
    private void open(int flags) {
        assertEquals(0, new TaxCamera().captureToFile(flags));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(flags, intent.getIntExtra("flags", -1));
        assertNull(shadowOf(main).getNextStartedActivity());
        screen = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        preview = (CameraView) layout.getChildAt(0);
        buttons = (ViewGroup) layout.getChildAt(1);
        preview.draw(new Canvas(Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void click(int button) {
        buttons.getChildAt(button).performClick();
    }

    private Camera camera() {
        try {
            java.lang.reflect.Field field = CameraActivity.class.getDeclaredField("mCamera");
            field.setAccessible(true);
            return (Camera) field.get(screen.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
