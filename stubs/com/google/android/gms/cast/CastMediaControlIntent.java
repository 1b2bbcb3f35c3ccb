/*
 * Stand-in for the Google Cast SDK's CastMediaControlIntent (not served by a public registry).
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    private CastMediaControlIntent() {
    }

    /**
     * The media-route control category of cast receivers that run the given application.
     */
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
