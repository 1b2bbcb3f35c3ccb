package com.telvovia.stbemu.stbapi.mag.mag250;

import com.telvovia.stbemu.stbapi.STBApiBase;

/**
 * API of the MAG250 model.
 */
public class Mag250ApiBase extends STBApiBase {
    public Mag250ApiBase() {
        super("MAG250");
    }
}
