package lannotro.tagmanager.sdk.util.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import lannotro.tagmanager.sdk.util.misc.HashUtility;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

/**
 *
 * Gathers the device values for the current device
 *
 * Singleton
 */
public class DeviceInfoManager {

    private static final String DEBUG_TAG = DeviceInfoManager.class.getSimpleName();

    /**
     * These statics are filled on the first getDeviceInfoManager call. Later calls reuse the first
     * context, display and screenLayout.
     */
    private static DeviceInfoManager singleton;
    private static Display display;
    private static int screenLayout;
    private static Location lastLocation;
    private Context context;
    /**
     * Listeners are held weakly, so registering one does not keep it alive. Cleared references are
     * skipped but never removed from the list.
     */
    private static ArrayList<WeakReference<LocationListener>> locationListeners;
    private static final String EMPTY_STRING = "";

    public interface LocationListener {
        void onLocationUpdated(Location location);
    }

    private static void fireLocationUpdated(Location location) {
        if (locationListeners != null) {
            for (WeakReference<LocationListener> listenerRef : locationListeners) {
                if (listenerRef != null) {
                    LocationListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onLocationUpdated(location);
                    }
                }
            }
        }
    }

    public static void addLocationListener(LocationListener locationListener) {
        if (locationListeners == null) {
            locationListeners = new ArrayList<WeakReference<LocationListener>>();
        }
        locationListeners.add(new WeakReference<LocationListener>(locationListener));
    }

    /**
     * Helper method to provide a context for this singleton
     * @param context
     *      Context - the base context for this application
     * @return DeviceInfoManager
     *          Single instance
     *
     */
    public static synchronized DeviceInfoManager getDeviceInfoManager(Context context) {
        // Only the first caller's context is used; the method is synchronized so concurrent first
        // calls create one instance.
        if (singleton == null) {
            singleton = new DeviceInfoManager(context);
            display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Captured once. getScreenSize does not follow later configuration changes, while
            // isTablet reads the live configuration.
            screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }

        return singleton;
    }

    private DeviceInfoManager(Context context) {
        this.context = context;
        lastLocation = null;
    }

    private DeviceInfoManager() {
        // Blocks construction without a context, including through reflection.
        throw new AssertionError("DeviceInfoManager can't be instantiated!");
    }

    public Object getMetaData(String key) throws NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo =
                packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // Looks the key up in this application's manifest meta-data bundle, which is null when
        // the manifest has no meta-data.
        return applicationInfo.metaData == null ? null : applicationInfo.metaData.get(key);
    }

    /**
     * Gets the Android version of the current device
     * @return
     *      String representing the Android version - "Android-Release#"
     */
    @JavascriptInterface
    public String getAndroidVersion() {
        // URL-encoded; for example, release "4.4" gives "Android-4.4".
        return urlEncode("Android-" + Build.VERSION.RELEASE);
    }

    private String getAndroidDeviceId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The hashes below are taken over this URL-encoded form. A null ANDROID_ID stays null.
        return urlEncode(androidId);
    }

    /**
     * A null id is hashed as the empty string. An unavailable algorithm returns "bad_id".
     */
    private String hashId(String id, String algorithm) {
        String working = "bad_id";
        if (id == null) {
            id = EMPTY_STRING;
        }

        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);

            byte[] digest = md.digest(id.getBytes());

            BigInteger bi = new BigInteger(1, digest);
            // Pads to two hex characters per byte, keeping the leading zeros BigInteger drops. A
            // 20-byte SHA-1 digest gives the format "%040x".
            working = String.format("%0" + (digest.length << 1) + "x", bi);
        } catch (NoSuchAlgorithmException e) {
            Log.e(DEBUG_TAG, "Unable to generate device digest...");
        }
        return working;
    }

    /**
     * Calculates the MD5 hash of the current deviceId
     *
     * @return String
     *      MD5 hash of the current deviceId
     */
    @JavascriptInterface
    public String getMd5HashAndroidId(){
        return HashUtility.hashMd5(getAndroidDeviceId());
    }

    /**
     * Calculates the SHA1 hash of the current deviceId
     *
     * @return String
     *      SHA1 hash of the current deviceId
     */
    @JavascriptInterface
    public String getSha1HashAndroidId() {
        return HashUtility.hashSha1(getAndroidDeviceId());
    }

    /**
     * Returns the placeholder flag for the hashed IMEI id of the given algorithm.
     * @param algorithm
     *      String The algorithm of hashing
     * @return String
     *      The placeholder flag:
     *          $$GSHIID$$ for SHA-1 or a null algorithm
     *          $$GSMHIID$$ otherwise
     */
    @JavascriptInterface
    public String getHashedImeiId(String algorithm) {
        // Returns placeholder tokens, not hashes. Matching is by prefix, so null and anything
        // starting with "SHA-1" share one token.
        if (algorithm == null) {
            return "$$GSHIID$$";
        }
        if (algorithm.startsWith("SHA-1")) {
            return "$$GSHIID$$";
        } else {
            // Any algorithm other than SHA-1 is treated as MD5
            return "$$GSMHIID$$";
        }
    }

    /**
     * Determine whether the current device has telephonic functionality
     *
     * @return boolean
     *          True: the device has telephonic functionality
     *          False: otherwise
     */
    @JavascriptInterface
    public boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );

        // A missing service and PHONE_TYPE_NONE both count as no telephony.
        if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Evaluates the current device to determine if it is a tablet or not
     *
     * @return boolean
     *      True: the current device is a tablet
     *      False: otherwise
     */
    @JavascriptInterface
    public boolean isTablet() {
        // API levels 11 to 13 count as tablets regardless of screen size. Otherwise, a layout of
        // SCREENLAYOUT_SIZE_LARGE or larger counts.
        int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

        boolean tablet = 11 <= sdkVersion && sdkVersion <= 13
                || (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        return tablet;
    }

    /**
     * What is the width in pixels
     *
     * @return int
     *      Width in pixels
     */
    @JavascriptInterface
    public int getWidthPixels() {
        DisplayMetrics metrics = getUpdatedDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * What is the height in pixels
     *
     * @return int
     *      Height in pixels
     */
    @JavascriptInterface
    public int getHeightPixels() {
        DisplayMetrics metrics = getUpdatedDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Returns the logical density of the display. This is a scaling factor for the Density Independent
     * Pixel unit, where one DIP is one pixel on an approximately 160 dpi screen (for example a 240x320,
     * 1.5"x2" screen), providing the baseline of the system's display. Thus on a 160dpi screen this
     * density value will be 1; on a 120 dpi screen it would be .75; etc.
     * This value does not exactly follow the real screen size (as given by xdpi and ydpi, but rather
     * is used to scale the size of the overall UI in steps based on gross changes in the display dpi.
     * For example, a 240x320 screen will have a density of 1 even if its width is 1.8", 1.3", etc. However,
     * if the screen resolution is increased to 320x480 but the screen size remained 1.5"x2" then the
     * density would be increased (probably to 1.5).
     *
     * @return float
     *      The logical density of the display
     */
    @JavascriptInterface
    public float getDensity() {
        DisplayMetrics metrics = getUpdatedDisplayMetrics();
        return metrics.density;
    }

    /**
     * Returns the screen density expressed as dots-per-inch. May be either DENSITY_LOW, DENSITY_MEDIUM,
     * or DENSITY_HIGH. Values as defined in DisplayMetrics
     *
     * @return int
     *      Density in dpi
     */
    @JavascriptInterface
    public int getDensityDpi() {
        DisplayMetrics metrics = getUpdatedDisplayMetrics();
        return metrics.densityDpi;
    }

    /**
     * Gets the current screen size mask. The return value may be compared to one of the following:
     *      Configuration.SCREENLAYOUT_SIZE_LARGE
     *      Configuration.SCREENLAYOUT_SIZE_NORMAL(Actual default value)
     *      Configuration.SCREENLAYOUT_SIZE_SMALL
     *      Configuration.SCREENLAYOUT_UNDEFINED
     *
     * @return int
     *      The mask is and'ed with the value in Resource
     */
    @JavascriptInterface
    public int getScreenSize() {
        return screenLayout;
    }

    /**
     * Get the screen orientation setting
     * @return int
     *      ROTATION_0
     *      ROTATION_90
     *      ROTATION_180
     *      ROTATION_270
     */
    @JavascriptInterface
    public int getOrientation() {
        // Reads the display captured when the singleton was created.
        return display.getOrientation();
    }

    private DisplayMetrics getUpdatedDisplayMetrics() {
        // A fresh DisplayMetrics is filled on each call, so the values reflect the display at call
        // time.
        DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * Get the current device or user locale language
     *
     * @return String
     *      ISO 639-1 language code (ie "en" is English)
     */
    @JavascriptInterface
    public String getLanguage() {
        Locale current = Locale.getDefault();
        return current.getLanguage();
    }

    /**
     * ACCESS_COARSE_LOCATION gates both providers, and GPS also needs ACCESS_FINE_LOCATION.
     * Returns null without permission, with no provider enabled, or with no cached fix.
     */
    public Location getLastLocation() {
        Location location = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Check if we have one of the permissions
        PermissionChecker permissionChecker = PermissionChecker.getPermissionChecker(context);
        boolean hasLocationPermission = permissionChecker.hasPermission(PermissionChecker.DevicePermission.ACCESS_COARSE_LOCATION);

        if (hasLocationPermission) {

            boolean isGPSEnabled = permissionChecker.hasPermission(PermissionChecker.DevicePermission.ACCESS_FINE_LOCATION)
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                // No network provider is enabled
            } else {
                // GPS is used whenever it is enabled and permitted, even if its last fix is null;
                // the network provider is then not consulted.
                if (isGPSEnabled) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } else {
                    // Network location provider already looks at wifi and cellular
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        }

        return location;
    }

    /**
     * Null in gives null out. If UTF-8 encoding throws, the raw string is returned.
     */
    private String urlEncode(final String string) {
        String encoded;

        if (string == null) {
            encoded = null;
        } else {
            encoded = string;
            try {
                encoded = URLEncoder.encode(string, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return encoded;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getMacAddress() {
        // Empty string when there is no connection.
        String macAddress = "";
        if (ConnectivityInfo.isConnected(context)) {
            final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = manager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        }
        return macAddress;
    }

    public String getConnectionType() {
        // Mobile is checked before wifi. The result is "none" when neither check passes.
        return (ConnectivityInfo.isConnectedMobile(context)) ? "mobile" : (ConnectivityInfo.isConnectedWifi(context)) ? "wifi" : "none";
    }

    public String getIpAddress() {
        String ipAddress = "";
        if (ConnectivityInfo.isConnectedWifi(context)) {
            // The Wifi IP address is reported in the reverse network byte order
            // (e.g. 300AA8C0 vs 192.168.0.48). Unreverse the bytes if necessary...
            final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ipValue = manager.getConnectionInfo().getIpAddress();
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipValue = Integer.reverseBytes(ipValue);
            }
            // Convert the IP address value to a byte array and string. This works on IPv4 only.
            byte [] bytes = BigInteger.valueOf(ipValue).toByteArray();
            try {
                ipAddress = InetAddress.getByAddress(bytes).getHostAddress();
            } catch (UnknownHostException ignored) {}
        }
        return ipAddress;
    }

    public long getPackageInstalledTime(String packageName) {
        // Epoch milliseconds of the first install, or 0 when the package is not found.
        long result = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            result = packageInfo.firstInstallTime;
        } catch (NameNotFoundException e) {
            result = 0;
        }
        return result;
    }

    /**
     * Determines if an application is installed on the current device
     * @param packageName
     *      The package name
     * @return boolean
     *      True: The application IS installed on the current device
     *      False: Otherwise
     */
    public boolean hasAppInstalled(String packageName) {
        boolean installed = false;
        PackageManager packageManager = context.getPackageManager();

        try {
            // Only whether the lookup throws decides the answer.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (NameNotFoundException e) {
            // Package does not exist, we have our answer
        }
        return installed;
    }

    public String getCarrier() {
        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
        // Empty string when there is no telephony service.
        return (telephonyManager != null) ? telephonyManager.getNetworkOperatorName() : EMPTY_STRING;
    }

    public String getSdkVersion() {
        return Build.VERSION.SDK;
    }

    public String getManufacture() {
        return Build.MANUFACTURER;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getBoard() {
        return Build.BOARD;
    }

    public String getDisplayBuildId() {
        return Build.DISPLAY;
    }

    public String getModelName() {
        return Build.MODEL;
    }

    public String getHardwareName() {
        return Build.HARDWARE;
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public String getIndustrialDeviceName() {
        return Build.DEVICE;
    }

    public String getHardwareSerial() {
        return Build.SERIAL;
    }

    public String getManufactureAndModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

};
