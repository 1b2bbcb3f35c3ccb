package com.telvovia.stbemu.libcommon;

/**
 * Marks a class that may be registered as a module of the app (see STB.addModule).
 */
public interface AppModule {
}
