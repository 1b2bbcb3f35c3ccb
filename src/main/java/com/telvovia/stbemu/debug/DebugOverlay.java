/*
 * A class that declares no fields and no methods.
 */
package com.telvovia.stbemu.debug;

public class DebugOverlay {
}
