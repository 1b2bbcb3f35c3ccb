package com.telvovia.stbemu.stbapi.mag.mag200;

import com.telvovia.stbemu.stbapi.STBApiBase;

/**
 * API of the MAG200 model.
 */
public class Mag200ApiBase extends STBApiBase {
    public Mag200ApiBase() {
        super("MAG200");
    }
}
