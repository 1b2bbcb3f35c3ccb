/*
 * Stand-in for the Google Cast SDK's CastDevice (not served by a public registry): a cast
 * receiver taken from a media route's extras.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
    public static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;

    public CastDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The device that a route's extras name, or null when they name none.
     */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_CAST_DEVICE) == null) {
            return null;
        }
        return new CastDevice(extras.getString(EXTRA_CAST_DEVICE));
    }
}
