package com.telvovia.stbemu.stbapi.mag.mag270;

import com.telvovia.stbemu.stbapi.STBApiBase;

/**
 * API of the MAG270 model.
 */
public class Mag270ApiBase extends STBApiBase {
    public Mag270ApiBase() {
        super("MAG270");
    }
}
