import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.PowerManager;

import com.NorreLin.AndroidPushNotification.MyIntentService;
import com.NorreLin.KindlePushNotification.MyADMMessageHandler;
import com.amazon.device.messaging.ADM;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.norrelin.express2013.Host;
import com.norrelin.express2013.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Before
    public void startApp() throws Exception {
        Host.launch();
    }

    @Test
    public void kindleRegistrationReachesTheNativeSideOnceAndThenDirectly() throws Exception {
        Host.installPackage(ADM.SERVICE_PACKAGE, ApplicationInfo.FLAG_SYSTEM);

        new KindlePushNotification().kindlePushNotificationStart();
        Host.runStartedService(MyADMMessageHandler.class);
        String id = new ADM(Host.application()).getRegistrationId();
        assertEquals("MyADMMessageHandler.registerDevice length=" + id.length() + " buffer=" + id,
                Host.awaitTrace("MyADMMessageHandler.registerDevice"));

        new KindlePushNotification().kindlePushNotificationStart();
        Host.await("second registration", () -> Host.traces().size() == 2);
        assertEquals(Host.traces().get(0), Host.traces().get(1));
        assertNull(shadowOf(Host.application()).getNextStartedService());
    }

    @Test
    public void withoutAdmPushIsOnlyLogged() throws Exception {
        new KindlePushNotification().kindlePushNotificationStart();

        Host.await("log", () -> logged("KindlePushNotification", "Push notifications not supported"));
        assertTrue(Host.traces().isEmpty());
    }

    @Test
    public void kindleMessagesAndUnregistrationReachTheNativeSide() throws Exception {
        sendAdm(new Intent(ADM.ACTION_RECEIVE).putExtra("message", "Your taxes are done"));
        assertEquals("MyADMMessageHandler.receivedMessage message=Your taxes are done",
                Host.awaitTrace("MyADMMessageHandler.receivedMessage"));
        assertOpensTheApp(shownNotification());

        sendAdm(new Intent(ADM.ACTION_RECEIVE).putExtra("message", ""));
        Host.await("log", () -> logged("MyADMMessageHandler", "onMessage: NO MESSAGE FOUND!"));
        sendAdm(new Intent(ADM.ACTION_REGISTRATION).putExtra(ADM.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        Host.await("log", () -> logged("MyADMMessageHandler", "onRegistrationError error: SERVICE_NOT_AVAILABLE"));
        sendAdm(new Intent(ADM.ACTION_REGISTRATION).putExtra(ADM.EXTRA_UNREGISTERED, "amzn1.old"));
        assertEquals("MyADMMessageHandler.unRegisterDevice message=amzn1.old", Host.awaitTrace("MyADMMessageHandler.unRegisterDevice"));

        assertEquals(2, Host.traces().size());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void androidRegistrationNeedsPlayServicesAndDestroyClosesGcm() throws Exception {
        Host.installPackage("com.google.android.gms", ApplicationInfo.FLAG_SYSTEM);
        AndroidPushNotification push = new AndroidPushNotification();

        push.AndroidPushNotificationStart();

        String id = Host.awaitTrace("MyIntentService.registerDevice").replace("MyIntentService.registerDevice regId=", "");
        assertEquals(GoogleCloudMessaging.getInstance(Host.application()).register(MyIntentService.SENDER_ID), id);
        push.AndroidPushNotificationDestroy();
        assertNotSame(push.gcm, GoogleCloudMessaging.getInstance(Host.application()));
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsOrTheDeviceIsLogged() throws Exception {
        new AndroidPushNotification().AndroidPushNotificationStart();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Host.installPackage("com.google.android.gms", 0);
        new AndroidPushNotification().AndroidPushNotificationStart();
        assertTrue(logged("AndroidPushNotification", "This device is not supported."));
        assertTrue(Host.traces().isEmpty());
    }

    @Test
    public void gcmMessagesReachTheNativeSideAndReleaseTheWakeLock() throws Exception {
        sendGcm(new Intent().putExtra("message", "Refund ready"));
        assertEquals("MyIntentService.receivedMessage message=Refund ready", Host.awaitTrace("MyIntentService.receivedMessage"));
        assertOpensTheApp(shownNotification());

        sendGcm(new Intent().putExtra("message_type", "send_error").putExtra("error", "TIMEOUT"));
        assertTrue(logged("AndroidPushNotification", "receive error: "));
        sendGcm(new Intent().putExtra("message_type", "deleted_messages"));
        assertTrue(logged("AndroidPushNotification", "receive unknown: "));
        LoaderActivity.m_Activity = null;
        sendGcm(new Intent().putExtra("message", "Nobody home"));
        assertTrue(Host.traces().contains("******************MyIntentService::handleMessage: NO CONTEXT!!"));

        assertTrue(Host.traces().contains("MyIntentService.receivedMessage message=Nobody home"));
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    /** The ADM service broadcasts to the app; Android starts the handler its receiver asked for. */
    private static void sendAdm(Intent intent) throws Exception {
        Host.application().sendBroadcast(intent.setPackage(Host.application().getPackageName())
                .addCategory(Host.application().getPackageName()));
        Host.runStartedService(MyADMMessageHandler.class);
    }

    /** GCM broadcasts to the app; Android runs the service its receiver asked for, to the end. */
    private static void sendGcm(Intent intent) throws Exception {
        Host.application().sendBroadcast(intent.setAction(GoogleCloudMessaging.ACTION_RECEIVE)
                .setPackage(Host.application().getPackageName()).addCategory(Host.application().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        Host.runStartedService(MyIntentService.class);
        Host.await("wake lock release", () -> !wakeLock.isHeld());
    }

    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(start));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.application().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification shownNotification() throws Exception {
        Host.await("notification", () -> shadowOf(notifications()).getNotification(0) != null);
        return shadowOf(notifications()).getNotification(0);
    }

    private static void assertOpensTheApp(Notification notification) {
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
    }
}
