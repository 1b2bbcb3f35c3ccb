package com.telvovia.stbemu.stbapi.mag.mag260;

import com.telvovia.stbemu.stbapi.STBApiBase;

/**
 * API of the MAG260 model.
 */
public class Mag260ApiBase extends STBApiBase {
    public Mag260ApiBase() {
        super("MAG260");
    }
}
