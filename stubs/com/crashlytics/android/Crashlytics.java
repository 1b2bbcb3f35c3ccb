/*
 * Stand-in for the Crashlytics crash reporter (not served by a public registry): a crash-report
 * service is not rebuilt; this kit only logs that it started.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    @Override
    protected void onStart(Context context) {
        Log.d("Crashlytics", "started for " + context.getPackageName());
    }
}
