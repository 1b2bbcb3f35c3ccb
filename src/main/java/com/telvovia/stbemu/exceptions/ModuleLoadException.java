package com.telvovia.stbemu.exceptions;

/**
 * Thrown when a module cannot be created or its engine is not usable.
 */
public class ModuleLoadException extends Exception {
    public ModuleLoadException(String message) {
        super(message);
    }

    public ModuleLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
