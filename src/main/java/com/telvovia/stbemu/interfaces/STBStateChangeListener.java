package com.telvovia.stbemu.interfaces;

public interface STBStateChangeListener {
    void onStbStateChange(int state);

    /**
     * @param state 0: stopped, 1: playing, 2: paused
     */
    void onVideoStateChanged(int state);
}
