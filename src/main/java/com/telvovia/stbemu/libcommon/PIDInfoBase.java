package com.telvovia.stbemu.libcommon;

/**
 * A track of a stream: its name, languages and PID.
 */
public class PIDInfoBase {
    public String name;
    public String[] languages;
    public int PID;

    public PIDInfoBase(int PID, String name, String... languages) {
        this.PID = PID;
        this.name = name;
        this.languages = languages;
    }
}
