/*
 * Stores the SDK's persisted values (install referrer, site ID, event IDs due for removal,
 * advertising ID and the limit-ad-tracking flag) in one private SharedPreferences file shared
 * through a static field. initialize must run before any getter or persist call, because prefs
 * stays null until then. Every write goes through commit(), which writes synchronously. Values are
 * stored under the Key constant's name().
 */
package lannotro.tagmanager.sdk;

import android.content.Context;
import android.content.SharedPreferences;

final public class SdkPreferences {
    /**
     * Set once by initialize and never replaced, so later initialize calls with other contexts
     * reuse the first file.
     */
    private static SharedPreferences prefs;

    private SdkPreferences() {
        throw new AssertionError("private SdkPreferences()");
    }

    public static void initialize(Context applicationContext) {
        if (prefs == null) {
            // The build string is part of the file name, so SDK_BUILD "1.0.0" gives
            // "lannotro.tagmanager.sdk.prefs_1.0.0", and a new build reads a fresh, empty file.
            String prefsName = "lannotro.tagmanager.sdk.prefs_" + TagConstants.SDK_BUILD;
            prefs = applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }

    public static void persistInstallReferrer(String referrer) {
        if (referrer != null) {
            prefs.edit().putString(Key.INSTALL_REFERRER.name(), referrer).commit();
        }
    }

    public static String getInstallReferrer() {
        return prefs.getString(Key.INSTALL_REFERRER.name(), null);
    }

    public static void persistSiteId(String siteId) {
        if (siteId != null) {
            prefs.edit().putString(Key.SITE_ID.name(), siteId).commit();
        }
    }

    public static String getSiteId() {
        return prefs.getString(Key.SITE_ID.name(), null);
    }

    public static void persistWillBeRemovedEvents(String toBeRemovedEventIds) {
        prefs.edit().putString(Key.TO_BE_REMOVED_EVENT_IDS.name(), toBeRemovedEventIds).commit();
    }

    public static String getToBeRemovedEventIds() {
        return prefs.getString(Key.TO_BE_REMOVED_EVENT_IDS.name(), null);
    }

    public static void persistIsLimitAdTrackingEnabled(boolean yesOrNo) {
        prefs.edit().putBoolean(Key.GOOGLE_LIMIT_TRACKING.name(), yesOrNo).commit();
    }

    public static void persistAdvertisingId(String advertisingId) {
        if (advertisingId != null) {
            prefs.edit().putString(Key.GOOGLE_ADVERTISING_ID.name(), advertisingId).commit();
        }
    }

    public static String getAdvertisingId() {
        return prefs.getString(Key.GOOGLE_ADVERTISING_ID.name(), null);
    }

    public static boolean isLimitAdTrackingEnabled() {
        return prefs.getBoolean(Key.GOOGLE_LIMIT_TRACKING.name(), false);
    }

    /**
     * The constants' names are the stored keys, so renaming one orphans any value already saved
     * under the old name.
     */
    enum Key {
        INSTALL_REFERRER,
        SITE_ID,
        TO_BE_REMOVED_EVENT_IDS,
        GOOGLE_ADVERTISING_ID,
        GOOGLE_LIMIT_TRACKING
    }
}
