/*
 * A PIDInfoBase for audio tracks, returned by VideoModule.getAudioPID, adding no fields of its
 * own.
 */
package com.telvovia.stbemu.libcommon;

public class AudioPIDInfo extends PIDInfoBase {
    public AudioPIDInfo(int PID, String name, String... languages) {
        super(PID, name, languages);
    }
}
