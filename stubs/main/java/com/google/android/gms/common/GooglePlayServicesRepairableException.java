/*
 * Stand-in for Google Play services (not served).
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int errorCode) {
        super("Google Play services need the user's repair: " + errorCode);
    }
}
