/*
 * Stand-in for the VLC player library's (libvlc for Android) video module, which is not served in
 * the form this code uses. A media engine is not rebuilt: the module keeps the URL, the playing
 * state and the position, and decodes nothing.
 */
package org.videolan.libvlc;

import android.app.Activity;
import android.os.SystemClock;

import com.telvovia.stbemu.STBEmulator;
import com.telvovia.stbemu.exceptions.ModuleLoadException;
import com.telvovia.stbemu.libcommon.AppModule;
import com.telvovia.stbemu.libcommon.FileMetadata;
import com.telvovia.stbemu.libcommon.VideoModule;

public class VLCVideoModule extends VideoModule implements AppModule {
    static {
        // STB initialises this class by name; that registers it in the app's module list.
        if (STBEmulator.getAppInstance() != null) {
            STBEmulator.getAppInstance().addModule(VLCVideoModule.class.getName(), getModuleName());
        }
    }

    private boolean playing;
    /** Position in ms at startTime. */
    private long position;
    /** SystemClock.elapsedRealtime() when position was taken. */
    private long startTime;

    public VLCVideoModule(Activity activity) throws ModuleLoadException {
        super(activity);
    }

    public static String getModuleName() {
        return "VLC";
    }

    @Override
    public void Play(FileMetadata file) {
        setURL(file.url);
        position = 0;
        startTime = SystemClock.elapsedRealtime();
        playing = true;
        notifyState(STATE_PLAYING);
    }

    @Override
    public void stop() {
        playing = false;
        position = 0;
        notifyState(STATE_STOPPED);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    /**
     * The position plus the wall-clock time elapsed since it was taken, while playing.
     */
    @Override
    public long getTime() {
        return playing ? position + SystemClock.elapsedRealtime() - startTime : position;
    }

    @Override
    public void setTime(long time) {
        position = time;
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Always 0: the length of a stream is not known without decoding it.
     */
    @Override
    public long getLength() {
        return 0;
    }
}
