/*
 * Stand-in for the VLC player library's (libvlc for Android) IVideoPlayer, which is not served in
 * the form this code uses: the callbacks that the VLC video output makes to the activity.
 */
package org.videolan.libvlc;

import android.view.Surface;

public interface IVideoPlayer {
    void setSurfaceLayout(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);

    int configureSurface(Surface surface, int width, int height, int hal);

    void eventHardwareAccelerationError();
}
