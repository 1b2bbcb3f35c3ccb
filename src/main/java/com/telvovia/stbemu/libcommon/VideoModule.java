/*
 * Base class that exchangeable players extend, holding the activity they report to. The
 * constructor loads the saved aspect ratio. setAspectRatio saves a new one and calls
 * changeSurfaceSize, which subclasses override to resize. Seeking and track selection throw
 * MethodNotImplementedException unless overridden, and onResume depends on setTime to jump to the
 * profile's stored resume time. Player state and events leave through notifyState and sendEvent,
 * which reach the activity only when it implements STBStateChangeListener or EventModule.
 */
package com.telvovia.stbemu.libcommon;

import android.app.Activity;
import android.view.Surface;

import com.google.android.gms.cast.CastDevice;
import com.telvovia.stbemu.exceptions.MethodNotImplementedException;
import com.telvovia.stbemu.exceptions.ModuleLoadException;
import com.telvovia.stbemu.interfaces.EventHandler;
import com.telvovia.stbemu.interfaces.EventModule;
import com.telvovia.stbemu.interfaces.STBStateChangeListener;
import com.telvovia.stbemu.logger.AbstractLogger;

import java.util.ArrayList;

/**
 * Base of the exchangeable video modules. A module is created by class name with the activity as
 * its only argument; what it cannot do throws MethodNotImplementedException.
 */
public abstract class VideoModule {
    /**
     * Shared with every subclass, so their messages are tagged with VideoModule's full class name.
     */
    protected static final AbstractLogger logger = AbstractLogger.createLogger(VideoModule.class);

    /**
     * A subclass calls the stored listener, set by setOnSubtitlesListChanged, when its subtitle
     * tracks change.
     */
    public interface OnSubtitlesListChanged {
        void subtitlesListChanged(ArrayList<PIDInfoBase> subtitlesList);
    }

    public interface OnAudioLangListChanged {
        void audioLangListChanged(ArrayList<PIDInfoBase> audioLangList);
    }

    /**
     * Values passed to notifyState and on to STBStateChangeListener.onVideoStateChanged.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;

    protected final Activity activity;
    /**
     * Null means no stream, and onResume then skips seeking.
     */
    protected String videoUrl;
    /**
     * Kept equal to the global preference VIDEO_ASPECT_RATIO by the constructor and
     * setAspectRatio.
     */
    protected int aspectRatio;
    /**
     * The last device given to prepareRemoteDevice, or null before any call.
     */
    protected CastDevice remoteDevice;
    protected OnSubtitlesListChanged onSubtitlesListChanged;
    protected OnAudioLangListChanged onAudioLangListChanged;

    public VideoModule(Activity activity) throws ModuleLoadException {
        this.activity = activity;
        // Falls back to 0 (auto) when no mode was ever saved.
        this.aspectRatio = AppConfig.getInstance().getPreferences().getInt(AppConfig.VIDEO_ASPECT_RATIO, 0);
    }

    public abstract void Play(FileMetadata file);

    public abstract void stop() throws MethodNotImplementedException, ModuleLoadException;

    public abstract boolean isPlaying() throws MethodNotImplementedException, ModuleLoadException;

    public abstract long getTime() throws MethodNotImplementedException, ModuleLoadException;

    public abstract long getLength() throws MethodNotImplementedException, ModuleLoadException;

    /**
     * Seeking fails by default; onResume catches this and only logs it.
     */
    public void setTime(long time) throws MethodNotImplementedException {
        throw new MethodNotImplementedException("setTime");
    }

    public void detachSurface() throws MethodNotImplementedException {
    }

    /**
     * Does nothing by default; onDestroy calls it, so a subclass frees its player here.
     */
    public void release() throws MethodNotImplementedException {
    }

    public void onPause() {
    }

    /**
     * Resumes the current stream at the resume time that the activity stored on pause.
     */
    public void onResume() {
        // Read from the current profile, not the global preferences; 0 or less means nothing to
        // resume. Example: a stored 90000 with a URL set leads to setTime(90000).
        long resumeTime = AppConfig.getInstance().getProfile().getLong(AppConfig.VIDEO_RESUME_TIME, 0);
        if (videoUrl != null && resumeTime > 0) {
            try {
                setTime(resumeTime);
            } catch (MethodNotImplementedException e) {
                logger.warning(String.valueOf(e));
            }
        }
    }

    public void onDestroy() throws MethodNotImplementedException {
        release();
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setURL(String url) {
        videoUrl = url;
    }

    /**
     * Saves the mode (0 auto, 1 fit horizontal, 2 fit vertical, 3 fill, 4 16:9, 5 4:3) and resizes
     * the video.
     */
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        // apply updates the in-memory value at once and writes the file later, so the next
        // module's constructor already sees the new mode.
        AppConfig.getInstance().getPreferences().edit().putInt(AppConfig.VIDEO_ASPECT_RATIO, aspectRatio).apply();
        // Has no visible effect unless the subclass overrides changeSurfaceSize.
        changeSurfaceSize();
    }

    public int getAspectRatio() {
        return aspectRatio;
    }

    public void changeSurfaceSize() {
    }

    public void updateParentView() {
    }

    /**
     * Every argument is ignored by default; only changeSurfaceSize runs.
     */
    public void setSurfaceSize(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        changeSurfaceSize();
    }

    public int configureSurface(Surface surface, int width, int height, int hal) {
        return -1;
    }

    public void prepareRemoteDevice(CastDevice device) {
        remoteDevice = device;
    }

    public boolean isFullScreen() {
        return true;
    }

    public boolean isOnFront() {
        return true;
    }

    /**
     * All track getters and setters throw by default, so callers must handle
     * MethodNotImplementedException.
     */
    public AudioPIDInfo getAudioPID() throws MethodNotImplementedException {
        throw new MethodNotImplementedException("getAudioPID");
    }

    public SubtitlePIDInfo getSubtitlePID() throws MethodNotImplementedException {
        throw new MethodNotImplementedException("getSubtitlePID");
    }

    public void setAudioTrack(int pid) throws MethodNotImplementedException, ModuleLoadException {
        throw new MethodNotImplementedException("setAudioTrack");
    }

    public void setSpuTrack(int pid) throws MethodNotImplementedException, ModuleLoadException {
        throw new MethodNotImplementedException("setSpuTrack");
    }

    public void setOnSubtitlesListChanged(OnSubtitlesListChanged listener) {
        onSubtitlesListChanged = listener;
    }

    public void setOnAudioLangListChanged(OnAudioLangListChanged listener) {
        onAudioLangListChanged = listener;
    }

    /**
     * Tells the activity the player state: 0 stopped, 1 playing, 2 paused.
     */
    protected void notifyState(int state) {
        // If the activity does not implement the listener, the state is silently dropped.
        if (activity instanceof STBStateChangeListener) {
            ((STBStateChangeListener) activity).onVideoStateChanged(state);
        }
    }

    /**
     * Passes a player event to the page through the activity's event handler.
     */
    protected void sendEvent(int eventCode) {
        if (activity instanceof EventModule) {
            EventHandler handler = ((EventModule) activity).getEventHandler();
            // When there is no handler, the event, e.g. EVENT_END_OF_STREAM (1), is dropped.
            if (handler != null) {
                handler.onEvent(eventCode);
            }
        }
    }
}
