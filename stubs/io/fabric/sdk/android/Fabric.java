/*
 * Stand-in for Fabric (not served by a public registry): starts the crash-reporting kits it is
 * given, which here only keep the context.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context);
        }
    }
}
