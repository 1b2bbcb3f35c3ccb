/*
 * A contract with one call asking the implementer to refresh its profiles list.
 */
package com.telvovia.stbemu.interfaces;

public interface ProfileModule {
    void updateProfilesList();
}
