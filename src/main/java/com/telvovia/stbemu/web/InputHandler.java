package com.telvovia.stbemu.web;

import android.content.Context;
import android.view.KeyEvent;

import com.telvovia.stbemu.logger.AbstractLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns Android key codes into the button names of the set-top-box remote and sends the model's
 * key code for them to the portal of its web view.
 */
public class InputHandler {
    private static final AbstractLogger logger = AbstractLogger.createLogger(InputHandler.class);

    public static final int INPUT_MODE_HARDWARE_KEYS = 1;
    public static final int INPUT_MODE_SOFT_KEYBOARD = 2;

    private static final Map<Integer, String> DEFAULT_KEY_MAP = new HashMap<>();

    static {
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_HOME, "BTN_EXIT");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_BACK, "BTN_BACK");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_DPAD_UP, "BTN_UP");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_DPAD_DOWN, "BTN_DOWN");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_DPAD_LEFT, "BTN_LEFT");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_DPAD_RIGHT, "BTN_RIGHT");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_DPAD_CENTER, "BTN_OK");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_ENTER, "BTN_OK");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_VOLUME_UP, "BTN_VOLUME_UP");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_VOLUME_DOWN, "BTN_VOLUME_DOWN");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "BTN_VIDEO_PLAY_PAUSE");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_MEDIA_REWIND, "BTN_VIDEO_REWIND");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "BTN_VIDEO_FORWARD");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_PAGE_UP, "BTN_PG_UP");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_PAGE_DOWN, "BTN_PG_DOWN");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_CHANNEL_UP, "BTN_CHANNEL_PLUS");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_CHANNEL_DOWN, "BTN_CHANNEL_MINUS");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_PROG_RED, "BTN_RED");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_PROG_GREEN, "BTN_GREEN");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_PROG_YELLOW, "BTN_YELLOW");
        DEFAULT_KEY_MAP.put(KeyEvent.KEYCODE_PROG_BLUE, "BTN_BLUE");
    }

    private final MyWebView webView;
    private final Map<Integer, String> keyMap = new HashMap<>();
    private int inputMode = INPUT_MODE_HARDWARE_KEYS;

    public InputHandler(MyWebView webView) {
        this.webView = webView;
        updateInputDevices();
    }

    /**
     * Sends the key of an on-screen or remote button. A key code without a button name sends the
     * model's code for an unknown button.
     */
    public void processOnScreenButton(int androidKeyCode) {
        String buttonName = keyMap.get(androidKeyCode);
        String code = webView.getApi().getKeyCode(buttonName);
        logger.debug("Button " + androidKeyCode + " -> " + buttonName + " -> " + code);
        webView.sendKeyEventToPortal(code);
    }

    /**
     * With hardware keys, a mapped key is sent to the portal on key down and consumed on both key
     * down and key up. With the soft keyboard, every key is left to the page. A null event counts
     * as key down.
     */
    public boolean processKeyEvent(int keyCode, KeyEvent event) {
        if (inputMode != INPUT_MODE_HARDWARE_KEYS || !keyMap.containsKey(keyCode)) {
            return false;
        }
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            processOnScreenButton(keyCode);
        }
        return true;
    }

    public void setInputMode(int inputMode) {
        this.inputMode = inputMode;
    }

    /**
     * Rebuilds the key table: the defaults, overridden by the "key_maps" preferences (Android key
     * code to button name).
     */
    public void updateInputDevices() {
        keyMap.clear();
        keyMap.putAll(DEFAULT_KEY_MAP);
        Map<String, ?> overrides = webView.getContext()
                .getSharedPreferences("key_maps", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : overrides.entrySet()) {
            keyMap.put(Integer.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
    }
}
