package com.telvovia.stbemu.stbapi.mag.mag245;

import com.telvovia.stbemu.stbapi.STBApiBase;

/**
 * API of the MAG245 model.
 */
public class Mag245ApiBase extends STBApiBase {
    public Mag245ApiBase() {
        super("MAG245");
    }
}
