/*
 * Base of the per-model gSTB objects exposed to the portal's JavaScript. Its getters report MAC,
 * serial and model, and Play and Stop hand work to the current video module on the main activity's
 * UI thread. Memory-card callbacks become USB mount events for the page. The web view is set after
 * construction and read by StbEvent when it sends events. Subclasses only choose the model name,
 * and the no-argument constructor falls back to AppConfig.STB_MODEL_MAG250.
 */
package com.telvovia.stbemu.stbapi;

import android.webkit.JavascriptInterface;

import com.telvovia.stbemu.exceptions.MethodNotImplementedException;
import com.telvovia.stbemu.exceptions.ModuleLoadException;
import com.telvovia.stbemu.interfaces.EventHandler;
import com.telvovia.stbemu.interfaces.MemoryCardEventHandler;
import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.libcommon.CommonUtils;
import com.telvovia.stbemu.libcommon.FileMetadata;
import com.telvovia.stbemu.logger.AbstractLogger;
import com.telvovia.stbemu.web.MyWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The set-top-box JavaScript API that the portal page sees as "gSTB". Models are subclasses with
 * a public no-argument constructor that gives their model name; they are created by reflection.
 */
public class STBApiBase implements MemoryCardEventHandler {
    protected static final AbstractLogger logger = AbstractLogger.createLogger(STBApiBase.class);

    /**
     * MAG key codes of the remote buttons. Unknown names map to "0".
     */
    private static final Map<String, String> KEY_CODES = new HashMap<>();

    static {
        // Codes are kept as strings so getKeyCode can return them unchanged.
        KEY_CODES.put("BTN_EXIT", "27");
        KEY_CODES.put("BTN_BACK", "8");
        KEY_CODES.put("BTN_OK", "13");
        KEY_CODES.put("BTN_LEFT", "37");
        KEY_CODES.put("BTN_UP", "38");
        KEY_CODES.put("BTN_RIGHT", "39");
        KEY_CODES.put("BTN_DOWN", "40");
        KEY_CODES.put("BTN_PG_UP", "33");
        KEY_CODES.put("BTN_PG_DOWN", "34");
        KEY_CODES.put("BTN_CHANNEL_PLUS", "9");
        KEY_CODES.put("BTN_CHANNEL_MINUS", "10");
        KEY_CODES.put("BTN_VOLUME_UP", "107");
        KEY_CODES.put("BTN_VOLUME_DOWN", "109");
        KEY_CODES.put("BTN_VIDEO_PLAY_PAUSE", "82");
        KEY_CODES.put("BTN_VIDEO_REWIND", "66");
        KEY_CODES.put("BTN_VIDEO_FORWARD", "70");
        KEY_CODES.put("BTN_VIDEO_STOP", "83");
        KEY_CODES.put("BTN_RED", "112");
        KEY_CODES.put("BTN_GREEN", "113");
        KEY_CODES.put("BTN_YELLOW", "114");
        KEY_CODES.put("BTN_BLUE", "115");
        KEY_CODES.put("BTN_SETUP", "116");
        KEY_CODES.put("BTN_FRAME", "117");
        KEY_CODES.put("BTN_EPG", "119");
        KEY_CODES.put("BTN_SERVICE", "120");
        KEY_CODES.put("BTN_WEB", "121");
        KEY_CODES.put("BTN_MENU", "122");
        KEY_CODES.put("BTN_APP", "123");
        KEY_CODES.put("BTN_INFO", "89");
    }

    /**
     * Fixed at construction; GetDeviceModel reports it to the page.
     */
    private final String modelName;
    /**
     * Null until setWebView is called; StbEvent posts JavaScript to whatever view is set here.
     */
    private MyWebView webView;

    public STBApiBase() {
        // A plain STBApiBase created through this constructor reports the MAG250 model name.
        this(AppConfig.STB_MODEL_MAG250);
    }

    protected STBApiBase(String modelName) {
        this.modelName = modelName;
    }

    /**
     * Key code of a BTN_* button name, as a string.
     */
    public String getKeyCode(String buttonName) {
        String code = KEY_CODES.get(buttonName);
        // Example: getKeyCode("BTN_OK") gives "13", while an unknown or null name gives "0".
        return code != null ? code : "0";
    }

    public String getModelName() {
        return modelName;
    }

    public void setWebView(MyWebView webView) {
        this.webView = webView;
    }

    public MyWebView getWebView() {
        return webView;
    }

    @JavascriptInterface
    public String GetDeviceMacAddress() {
        // Read from AppConfig on each call, not cached in this object.
        return AppConfig.getInstance().get(AppConfig.MAC_ADDRESS);
    }

    @JavascriptInterface
    public String GetDeviceSerialNumber() {
        return AppConfig.getInstance().get(AppConfig.SERIAL_NUMBER);
    }

    @JavascriptInterface
    public String GetDeviceModel() {
        return getModelName();
    }

    /**
     * Plays the URL in the current video module, on the UI thread.
     */
    @JavascriptInterface
    public void Play(final String url) {
        logger.debug("Play: " + url);
        // JavaScript interface methods run on a WebView background thread, so work on the video
        // module is posted to the UI thread, with the URL captured as final for the Runnable.
        CommonUtils.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The module is looked up when the Runnable runs, not when Play was called.
                CommonUtils.getVideoModule().Play(new FileMetadata(url));
            }
        });
    }

    /**
     * Stops the current video module, on the UI thread.
     */
    @JavascriptInterface
    public void Stop() {
        CommonUtils.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CommonUtils.getVideoModule().stop();
                } catch (MethodNotImplementedException | ModuleLoadException e) {
                    logger.error(String.valueOf(e));
                }
            }
        });
    }

    @Override
    public void onMemoryCardMounted(String path) {
        logger.debug("Memory card mounted: " + path);
        // The card path is only logged; the page learns of the change only through the event code.
        CommonUtils.getMainActivity().getEventHandler().onEvent(EventHandler.EVENT_USB_MOUNTED);
    }

    @Override
    public void onMemoryCardUnmounted(String path) {
        logger.debug("Memory card unmounted: " + path);
        CommonUtils.getMainActivity().getEventHandler().onEvent(EventHandler.EVENT_USB_UNMOUNTED);
    }
}
