/*
 * A receiver contract told the card's path each time a card is mounted or unmounted.
 */
package com.telvovia.stbemu.interfaces;

public interface MemoryCardEventHandler extends GenericBroadcastReceiver {
    void onMemoryCardMounted(String path);

    void onMemoryCardUnmounted(String path);
}
