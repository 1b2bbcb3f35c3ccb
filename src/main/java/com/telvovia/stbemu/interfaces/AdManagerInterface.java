/*
 * A contract with a single call that turns an ad's visibility on or off.
 */
package com.telvovia.stbemu.interfaces;

public interface AdManagerInterface {
    void setAdVisible(boolean visible);
}
