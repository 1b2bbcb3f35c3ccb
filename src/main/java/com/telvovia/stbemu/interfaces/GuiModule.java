/*
 * A contract that shows or hides the controls and action bar, and returns the VideoModule.
 */
package com.telvovia.stbemu.interfaces;

import com.telvovia.stbemu.libcommon.VideoModule;

public interface GuiModule {
    void showControls(boolean isShow);

    void showActionBar(boolean isShow);

    VideoModule getVideoModule();
}
