package com.telvovia.stbemu.video;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.telvovia.stbemu.STB;
import com.telvovia.stbemu.exceptions.ModuleLoadException;
import com.telvovia.stbemu.interfaces.EventHandler;
import com.telvovia.stbemu.libcommon.FileMetadata;
import com.telvovia.stbemu.libcommon.VideoModule;

/**
 * Hands each stream to another app's video activity. While that app has the screen, the module
 * is full screen and not on front; STB.onActivityResult reads this when the app returns.
 */
public class ExternalVideoPlayer extends VideoModule {
    private boolean playing;

    public ExternalVideoPlayer(Activity activity) throws ModuleLoadException {
        super(activity);
    }

    public static String getModuleName() {
        return "External player";
    }

    @Override
    public void Play(FileMetadata file) {
        setURL(file.url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(file.url), "video/*");
        try {
            // If no app handles the intent, the flag is not set and the page gets a content-error
            // event instead of a playing state.
            activity.startActivityForResult(intent, STB.ACTIVITY_RESULT_MX_PLAYER);
        } catch (ActivityNotFoundException e) {
            logger.error("No external video player: " + e);
            sendEvent(EventHandler.EVENT_CONTENT_ERROR);
            return;
        }
        playing = true;
        notifyState(STATE_PLAYING);
    }

    @Override
    public void stop() {
        // This only resets local state; the external app is not told to stop.
        playing = false;
        notifyState(STATE_STOPPED);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getTime() {
        return 0;
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public boolean isFullScreen() {
        return playing;
    }

    @Override
    public boolean isOnFront() {
        return !playing;
    }
}
