package com.telvovia.stbemu.stbapi.stub;

import com.telvovia.stbemu.stbapi.STBApiBase;

/**
 * API used when the profile names no model.
 */
public class StubApiBase extends STBApiBase {
    public StubApiBase() {
        super("stub");
    }
}
