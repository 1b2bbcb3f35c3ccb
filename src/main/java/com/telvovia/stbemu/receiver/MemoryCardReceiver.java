/*
 * Passes media broadcasts to a list of registered MemoryCardEventHandler objects. A mount action
 * calls onMemoryCardMounted, and the unmount, removal, eject and bad-removal actions all call
 * onMemoryCardUnmounted. Each call gets the path of the intent's data URI. Handlers are added and
 * removed explicitly and are called in the order they were added. Other actions are logged and
 * then ignored.
 */
package com.telvovia.stbemu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvovia.stbemu.interfaces.MemoryCardEventHandler;
import com.telvovia.stbemu.logger.AbstractLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the bound handlers when a memory card is mounted or goes away.
 */
public class MemoryCardReceiver extends BroadcastReceiver {
    private static final AbstractLogger logger = AbstractLogger.createLogger(MemoryCardReceiver.class);
    private final List<MemoryCardEventHandler> handlers = new ArrayList<>();

    public void addReceiverHandler(MemoryCardEventHandler handler) {
        handlers.add(handler);
    }

    public void removeReceiverHandler(MemoryCardEventHandler handler) {
        handlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The path is read before the switch so the debug line shows it for every action, handled
        // or not.
        String path = intent.getData().getPath();
        logger.debug(action + ": " + path);

        switch (action) {
            case Intent.ACTION_MEDIA_MOUNTED:
                for (MemoryCardEventHandler handler : handlers) {
                    handler.onMemoryCardMounted(path);
                }
                break;
            case Intent.ACTION_MEDIA_UNMOUNTED:
            case Intent.ACTION_MEDIA_REMOVED:
            case Intent.ACTION_MEDIA_EJECT:
            case Intent.ACTION_MEDIA_BAD_REMOVAL:
                for (MemoryCardEventHandler handler : handlers) {
                    handler.onMemoryCardUnmounted(path);
                }
                break;
            default:
                break;
        }
    }
}
