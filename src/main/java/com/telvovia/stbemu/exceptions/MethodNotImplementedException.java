package com.telvovia.stbemu.exceptions;

/**
 * Thrown by a module for a call it cannot serve.
 */
public class MethodNotImplementedException extends Exception {
    public MethodNotImplementedException(String method) {
        super("Method not implemented: " + method);
    }
}
