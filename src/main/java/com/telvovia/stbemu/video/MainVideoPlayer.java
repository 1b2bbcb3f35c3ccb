/*
 * A video module built on one reusable MediaPlayer that renders into the SurfaceView
 * R.id.video_surface. Play resets or creates the player and prepares it asynchronously, then
 * onPrepared starts playback, sizes the surface and reads the track list. The prepared flag guards
 * every call that needs a prepared player. Surface callbacks attach or detach the display as the
 * surface comes and goes, and pause and resume follow the activity. release frees the player, so
 * the next Play builds a new one. State changes and stream events reach the page through
 * notifyState and sendEvent.
 */
package com.telvovia.stbemu.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.R;
import com.telvovia.stbemu.exceptions.ModuleLoadException;
import com.telvovia.stbemu.interfaces.EventHandler;
import com.telvovia.stbemu.libcommon.AudioPIDInfo;
import com.telvovia.stbemu.libcommon.FileMetadata;
import com.telvovia.stbemu.libcommon.PIDInfoBase;
import com.telvovia.stbemu.libcommon.SubtitlePIDInfo;
import com.telvovia.stbemu.libcommon.VideoModule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The built-in video module: plays through android.media.MediaPlayer on the activity's
 * SurfaceView R.id.video_surface.
 */
public class MainVideoPlayer extends VideoModule implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
    private final SurfaceView surfaceView;
    private final SurfaceHolder surfaceHolder;
    private MediaPlayer player;
    /**
     * Whether the holder has a valid surface: Play attaches the display only when one exists,
     * otherwise surfaceCreated attaches it later.
     */
    private boolean surfaceReady;
    /**
     * True only between onPrepared and the next reset, error or release; guards the calls
     * MediaPlayer refuses in other states.
     */
    private boolean prepared;
    /**
     * Set only when onPause paused a playing stream, so onResume restarts only what the activity
     * pause stopped.
     */
    private boolean paused;
    /**
     * Replaced, not edited, by updateTracks; PIDs are indexes into the player's track info array.
     */
    private ArrayList<PIDInfoBase> audioTracks = new ArrayList<PIDInfoBase>();
    private ArrayList<PIDInfoBase> subtitleTracks = new ArrayList<PIDInfoBase>();

    public MainVideoPlayer(Activity activity) throws ModuleLoadException {
        super(activity);
        surfaceView = (SurfaceView) activity.findViewById(R.id.video_surface);
        if (surfaceView == null) {
            throw new ModuleLoadException("No video surface in the activity");
        }
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        Surface surface = surfaceHolder.getSurface();
        surfaceReady = surface != null && surface.isValid();
    }

    public static String getModuleName() {
        return "Android MediaPlayer";
    }

    /**
     * Starts the stream asynchronously; playback begins in onPrepared.
     */
    @Override
    public void Play(FileMetadata file) {
        setURL(file.url);
        // Cleared first so getters and track calls made during preparation do not touch an
        // unprepared player.
        prepared = false;
        paused = false;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnVideoSizeChangedListener(this);
        } else {
            // reset returns a reused player to the idle state, which setDataSource requires.
            player.reset();
        }
        try {
            player.setDataSource(file.url);
            if (surfaceReady) {
                player.setDisplay(surfaceHolder);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            logger.error("Cannot play " + file.url + ": " + e);
            sendEvent(EventHandler.EVENT_CONTENT_ERROR);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before sizing and track reading, since both check it.
        prepared = true;
        mp.start();
        notifyState(STATE_PLAYING);
        sendEvent(EventHandler.EVENT_PLAYBACK_STARTED);
        changeSurfaceSize();
        updateTracks();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        sendEvent(EventHandler.EVENT_END_OF_STREAM);
        notifyState(STATE_STOPPED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        logger.error("MediaPlayer error " + what + "/" + extra);
        prepared = false;
        paused = false;
        sendEvent(EventHandler.EVENT_CONTENT_ERROR);
        notifyState(STATE_STOPPED);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        changeSurfaceSize();
    }

    /**
     * Stops by resetting the player, which is allowed in every state (also while preparing).
     */
    @Override
    public void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        paused = false;
        notifyState(STATE_STOPPED);
    }

    @Override
    public boolean isPlaying() {
        // The prepared check comes first, so player.isPlaying is never reached with a null or
        // unprepared player.
        return prepared && player.isPlaying();
    }

    @Override
    public long getTime() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public long getLength() {
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public void setTime(long time) {
        if (prepared) {
            player.seekTo((int) time);
        }
    }

    @Override
    public void onPause() {
        // Only a stream that is actually playing is paused and remembered; an idle or already
        // paused player is left alone.
        if (isPlaying()) {
            player.pause();
            paused = true;
            notifyState(STATE_PAUSED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
            // paused is cleared by Play, stop, onError and release, so when it is true the player
            // is still prepared and start is valid.
            player.start();
            notifyState(STATE_PLAYING);
        }
    }

    @Override
    public void detachSurface() {
        surfaceHolder.removeCallback(this);
        if (player != null) {
            player.setDisplay(null);
        }
    }

    @Override
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        paused = false;
    }

    /**
     * Sizes the surface inside its parent: 0 auto (the video's ratio, fitted), 1 full width,
     * 2 full height, 3 fill, 4 16:9 and 5 4:3 (fitted). The parent is expected to center it.
     */
    @Override
    public void changeSurfaceSize() {
        View parent = (View) surfaceView.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        // Before the parent is laid out its size is zero; returning early avoids dividing by zero
        // and a zero-sized surface.
        if (parentWidth == 0 || parentHeight == 0) {
            return;
        }
        double ratio = (double) parentWidth / parentHeight;
        if (aspectRatio == 4) {
            ratio = 16.0 / 9;
        } else if (aspectRatio == 5) {
            ratio = 4.0 / 3;
        } else if (prepared && player.getVideoWidth() > 0 && player.getVideoHeight() > 0) {
            ratio = (double) player.getVideoWidth() / player.getVideoHeight();
        }
        int width = parentWidth;
        int height = parentHeight;
        // Example: in auto mode a 1920x1080 parent with a 4:3 video gives ratio 1.333, and
        // 1920/1.333 = 1440 exceeds 1080. So the height stays 1080 and the width becomes
        // round(1080*1.333) = 1440.
        boolean fullWidth = aspectRatio == 1 || (aspectRatio != 2 && parentWidth / ratio <= parentHeight);
        // Mode 3 keeps the parent's full size and ignores the ratio.
        if (aspectRatio != 3) {
            if (fullWidth) {
                height = (int) Math.round(parentWidth / ratio);
            } else {
                width = (int) Math.round(parentHeight * ratio);
            }
        }
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = width;
        params.height = height;
        surfaceView.setLayoutParams(params);
    }

    @Override
    public AudioPIDInfo getAudioPID() {
        // The index MediaPlayer reports is matched against stored PIDs, which are the same
        // indexes; -1 matches nothing and gives null.
        return (AudioPIDInfo) findTrack(audioTracks, selectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
    }

    @Override
    public SubtitlePIDInfo getSubtitlePID() {
        int index = selectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        if (index < 0) {
            index = selectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
        }
        return (SubtitlePIDInfo) findTrack(subtitleTracks, index);
    }

    @Override
    public void setAudioTrack(int pid) {
        selectTrack(pid);
    }

    @Override
    public void setSpuTrack(int pid) {
        selectTrack(pid);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (player != null) {
            // The display is detached so the player does not keep rendering into a destroyed
            // surface.
            player.setDisplay(null);
        }
    }

    /**
     * Reads the audio and subtitle tracks of the prepared stream (PID = track index) and passes
     * them to the listeners on the UI thread.
     */
    private void updateTracks() {
        final ArrayList<PIDInfoBase> audio = new ArrayList<PIDInfoBase>();
        final ArrayList<PIDInfoBase> subtitles = new ArrayList<PIDInfoBase>();
        MediaPlayer.TrackInfo[] tracks;
        try {
            // getTrackInfo can throw when the player is in the wrong state; an empty track list is
            // used then.
            tracks = player.getTrackInfo();
        } catch (IllegalStateException e) {
            logger.warning("No track info: " + e);
            tracks = new MediaPlayer.TrackInfo[0];
        }
        for (int i = 0; i < tracks.length; i++) {
            int type = tracks[i].getTrackType();
            if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                // Titles count per kind: the second audio track is "Audio 2" even if its PID is 3.
                audio.add(new AudioPIDInfo(i, "Audio " + (audio.size() + 1), tracks[i].getLanguage()));
            } else if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                    || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                subtitles.add(new SubtitlePIDInfo(i, "Subtitle " + (subtitles.size() + 1), tracks[i].getLanguage()));
            }
        }
        // New lists are swapped in whole, so the lists handed to listeners are not changed later
        // by this class.
        audioTracks = audio;
        subtitleTracks = subtitles;
        // Listeners are notified on the UI thread, whatever thread the prepared callback arrived
        // on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onAudioLangListChanged != null) {
                    onAudioLangListChanged.audioLangListChanged(audio);
                }
                if (onSubtitlesListChanged != null) {
                    onSubtitlesListChanged.subtitlesListChanged(subtitles);
                }
            }
        });
    }

    /**
     * The selected track index of a type, or -1 when none is selected or the player has no stream.
     */
    private int selectedTrack(int type) {
        if (!prepared) {
            return -1;
        }
        try {
            return player.getSelectedTrack(type);
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    private static PIDInfoBase findTrack(ArrayList<PIDInfoBase> tracks, int pid) {
        for (PIDInfoBase track : tracks) {
            if (track.PID == pid) {
                return track;
            }
        }
        return null;
    }

    private void selectTrack(int pid) {
        // Without a prepared stream there is no track list, so the request is dropped silently.
        if (!prepared) {
            return;
        }
        try {
            player.selectTrack(pid);
        } catch (IllegalStateException | IllegalArgumentException e) {
            logger.error("Cannot select track " + pid + ": " + e);
        }
    }
}
