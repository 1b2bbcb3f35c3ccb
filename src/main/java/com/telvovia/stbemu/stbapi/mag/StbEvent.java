package com.telvovia.stbemu.stbapi.mag;

import com.telvovia.stbemu.interfaces.EventHandler;
import com.telvovia.stbemu.stbapi.STBApiBase;
import com.telvovia.stbemu.web.MyWebView;

/**
 * Passes events to the page of the API's web view as stbEvent.onEvent(code).
 */
public class StbEvent implements EventHandler {
    private final STBApiBase api;

    public StbEvent(STBApiBase api) {
        this.api = api;
    }

    /**
     * Runs on the UI thread of the web view, so it may be called from any thread.
     */
    @Override
    public void onEvent(final int eventCode) {
        final MyWebView webView = api.getWebView();
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("stbEvent.onEvent(" + eventCode + ");", null);
            }
        });
    }
}
