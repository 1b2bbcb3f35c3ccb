/*
 * Stand-in for Fabric's Kit (not served by a public registry).
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onStart(Context context);
}
