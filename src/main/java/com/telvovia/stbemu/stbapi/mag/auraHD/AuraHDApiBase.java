package com.telvovia.stbemu.stbapi.mag.auraHD;

import com.telvovia.stbemu.stbapi.STBApiBase;

/**
 * API of the AuraHD model.
 */
public class AuraHDApiBase extends STBApiBase {
    public AuraHDApiBase() {
        super("AuraHD");
    }
}
