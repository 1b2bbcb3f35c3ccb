/*
 * Gives an EventHandler; VideoModule.sendEvent forwards player events only to activities that
 * implement this.
 */
package com.telvovia.stbemu.interfaces;

public interface EventModule {
    EventHandler getEventHandler();
}
