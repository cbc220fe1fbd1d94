package com.norrelin.express2013;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import lannotro.tagmanager.sdk.SdkPreferences;
import lannotro.tagmanager.sdk.TagManager;
import lannotro.tagmanager.sdk.TagService;
import lannotro.tagmanager.sdk.batchqueue.SyncEventController;
import lannotro.tagmanager.sdk.util.android.DeviceInfoManager;
import lannotro.tagmanager.sdk.util.android.PermissionChecker;
import lannotro.tagserver.TagServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does what the device and Android do around the app under Robolectric, and no more.
 */
public final class Host {
    private Host() {
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** The installer's part: every permission the manifest asks for is granted. */
    public static void grantManifestPermissions() throws Exception {
        PackageInfo info = application().getPackageManager()
                .getPackageInfo(application().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(application()).grantPermissions(info.requestedPermissions);
    }

    /** Launches the app as the launcher does. */
    public static Main launch() throws Exception {
        grantManifestPermissions();
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** A device that carries an enabled package; Play services and ADM come as system ones. */
    public static void installPackage(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = true;
        shadowOf(application().getPackageManager()).installPackage(info);
    }

    /** Android's part of bindService for the sdk's RoboSpice service. */
    public static void bindTagService() {
        Intent intent = new Intent(application(), TagService.class);
        TagService service = Robolectric.setupService(TagService.class);
        shadowOf(application()).setComponentNameAndServiceForBindService(
                new ComponentName(application(), TagService.class), service.onBind(intent));
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Android's part of startService: runs the service the app asked for, with its intent. */
    public static <T extends Service> void runStartedService(Class<T> service) throws InterruptedException {
        List<Intent> asked = new ArrayList<Intent>();
        await(service.getSimpleName() + " start", () -> {
            Intent intent = shadowOf(application()).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(service.getName())) {
                asked.add(intent);
            }
            return !asked.isEmpty();
        });
        Robolectric.buildService(service, asked.get(0)).create().startCommand(0, 1);
    }

    /** The lines the native side has traced so far. */
    public static List<String> traces() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Marmalade")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Waits for the first traced line that starts with the prefix. */
    public static String awaitTrace(final String prefix) throws InterruptedException {
        await(prefix, () -> findTrace(prefix) != null);
        return findTrace(prefix);
    }

    public static String findTrace(String prefix) {
        for (String line : traces()) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    /** Runs the call on a thread of its own, for what must not run on the main thread. */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        return task.get();
    }

    /**
     * A fresh start of the tag manager sdk in this test's application: its singletons are
     * cleared as a new process would have them, Play services are on the device, the server
     * stand-in is the proxy and TagService can be bound.
     */
    public static void startTagManagerProcess(TagServer server) throws Exception {
        clearStatic(TagManager.class, "singleton");
        clearStatic(SyncEventController.class, "singleton");
        clearStatic(DeviceInfoManager.class, "singleton");
        clearStatic(PermissionChecker.class, "singleton");
        clearStatic(SdkPreferences.class, "prefs");
        installPackage("com.google.android.gms", ApplicationInfo.FLAG_SYSTEM);
        server.useAsProxy();
        bindTagService();
    }

    /** Clears a static field, as a new process of the app would start without it. */
    public static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
