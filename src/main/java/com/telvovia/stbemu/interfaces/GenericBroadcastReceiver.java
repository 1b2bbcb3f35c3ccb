package com.telvovia.stbemu.interfaces;

/**
 * An API object that the activity may bind to its broadcast receivers.
 */
public interface GenericBroadcastReceiver {
}
