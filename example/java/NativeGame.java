import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.NorreLin.KindlePushNotification.MyADMMessageHandler;
import com.amazon.device.messaging.ADM;
import com.norrelin.express2013.Host;

import lannotro.tagmanager.sdk.SdkPreferences;
import lannotro.tagserver.TagServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and plays the native game's part: it calls each extension's start entry as the
 * game does and prints what comes back. The device has a camera, Play services and ADM.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeGame {

    @Test
    public void start() throws Exception {
        TagServer tagServer = new TagServer();
        Host.startTagManagerProcess(tagServer);
        Host.installPackage(ADM.SERVICE_PACKAGE, ApplicationInfo.FLAG_SYSTEM);
        shadowOf(Host.application().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Host.launch();

        System.out.println("isCameraAvailable: " + new TaxCamera().isCameraAvailable());

        TaxLannotro lannotro = new TaxLannotro();
        System.out.println("isLannotroAvailable: " + lannotro.isLannotroAvailable());
        lannotro.initLannotro();
        Host.await("advertising id", () -> SdkPreferences.getAdvertisingId() != null);
        System.out.println("initLannotro: advertising id " + SdkPreferences.getAdvertisingId());

        new KindleInAppPurchasing().kindleInAppPurchasingStart();
        System.out.println("kindleInAppPurchasingStart: done");

        new KindlePushNotification().kindlePushNotificationStart();
        Host.runStartedService(MyADMMessageHandler.class);
        Host.awaitTrace("MyADMMessageHandler.registerDevice");
        System.out.println("kindlePushNotificationStart: done");

        System.out.println("AndroidPushNotificationStart: " + new AndroidPushNotification().AndroidPushNotificationStart());
        Host.awaitTrace("MyIntentService.registerDevice");

        for (String line : Host.traces()) {
            System.out.println("trace: " + line);
        }
        tagServer.stop();
    }
}
