package com.telvovia.stbemu.stbapi.mag.mag275;

import com.telvovia.stbemu.stbapi.STBApiBase;

/**
 * API of the MAG275 model.
 */
public class Mag275ApiBase extends STBApiBase {
    public Mag275ApiBase() {
        super("MAG275");
    }
}
