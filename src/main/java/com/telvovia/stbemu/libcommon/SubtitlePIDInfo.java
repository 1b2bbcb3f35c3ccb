/*
 * A PIDInfoBase for subtitle tracks, returned by VideoModule.getSubtitlePID, adding no fields.
 */
package com.telvovia.stbemu.libcommon;

public class SubtitlePIDInfo extends PIDInfoBase {
    public SubtitlePIDInfo(int PID, String name, String... languages) {
        super(PID, name, languages);
    }
}
