package com.telvovia.stbemu.web;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.telvovia.stbemu.STB;
import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.logger.AbstractLogger;
import com.telvovia.stbemu.stbapi.STBApiBase;

import java.net.URLConnection;

import org.jetbrains.annotations.Nullable;

/**
 * The web view that shows the portal page. It gives the page the set-top-box API of the current
 * model as "gSTB" and passes remote-control keys to the page as keydown events.
 */
public class MyWebView extends WebView {
    private static final AbstractLogger logger = AbstractLogger.createLogger(MyWebView.class);
    private static final String JS_API_NAME = "gSTB";

    /**
     * scheme://host[:port] of the portal; LocalFileContentProvider resolves local HTTP paths
     * against it.
     */
    public String baseURL;
    private final STB stb;
    private final InputHandler inputHandler;
    private STBApiBase api;
    private int actionBarHeight;

    public MyWebView(STB stb) {
        super(stb);
        this.stb = stb;
        inputHandler = new InputHandler(this);
    }

    /**
     * Creates a focused web view that fills stb.webViewParent.
     */
    public static MyWebView createWebView(STB stb) {
        MyWebView webView = new MyWebView(stb);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        stb.webViewParent.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.requestFocus();
        return webView;
    }

    /**
     * Configures the view for the current profile and lets the activity set up the model API,
     * which calls back initStbModel to load the portal.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void startWebView(@Nullable String url) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(AppConfig.getInstance().get(AppConfig.USER_AGENT, settings.getUserAgentString()));

        final LocalFileContentProvider provider = new LocalFileContentProvider();
        provider.attachInfo(getContext(), null);
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String requestUrl = request.getUrl().toString();
                if (!requestUrl.startsWith(LocalFileContentProvider.LOCAL_ASSET_URL)) {
                    return null;
                }
                ParcelFileDescriptor file = provider.openFile(request.getUrl(), "r");
                // A missing asset is left to the web view, which reports it to the page.
                if (file == null) {
                    return null;
                }
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(requestUrl), null,
                        new ParcelFileDescriptor.AutoCloseInputStream(file));
            }
        });

        stb.setupStbModelParams(this, url);
    }

    /**
     * Attaches the model API to this view and to the memory card events, then loads the portal.
     * Without a URL nothing is loaded.
     */
    public void initStbModel(STBApiBase api, @Nullable String url) {
        this.api = api;
        api.setWebView(this);
        addJavascriptInterface(api, JS_API_NAME);
        stb.bindBroadcastToAPI(api);

        if (url == null) {
            logger.warning("No portal URL to load");
            return;
        }
        Uri uri = Uri.parse(url);
        baseURL = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        logger.debug("Loading portal " + url + ", base " + baseURL);
        loadUrl(url);
    }

    /**
     * Removes the model API from the page. The flag tells whether the profile changed; the API is
     * removed in both cases.
     */
    public void removeJSApi(boolean isNewProfile) {
        logger.debug("Removing JS API, new profile: " + isNewProfile);
        removeJavascriptInterface(JS_API_NAME);
    }

    /**
     * Unbinds the API that initStbModel bound from the memory card events.
     */
    public void clearBroadcastReceivers() {
        stb.unbindBroadcastFromAPI(api);
    }

    public void setActionBarHeight(int actionBarHeight) {
        this.actionBarHeight = actionBarHeight;
    }

    /**
     * Fits a page of the profile's display resolution into the view; the height of a showing
     * action bar is left free.
     */
    public void scaleWebView() {
        String[] resolution = AppConfig.getInstance().get(AppConfig.DISPLAY_RESOLUTION, "1280x720").split("x");
        int height = getHeight();
        ActionBar actionBar = stb.getSupportActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            height -= actionBarHeight;
        }
        double scale = Math.min(getWidth() / Double.parseDouble(resolution[0]),
                height / Double.parseDouble(resolution[1]));
        logger.debug("Web view scale: " + scale);
        setInitialScale((int) (scale * 100));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scaleWebView();
    }

    public MyWebView getActiveWebView() {
        return this;
    }

    /**
     * Dispatches a keydown event with the given key code to the page's document.
     */
    public void sendKeyEventToPortal(String code) {
        int keyCode = Integer.parseInt(code);
        logger.debug("Key to portal: " + keyCode);
        evaluateJavascript("(function(){var e=new KeyboardEvent('keydown',{bubbles:true,cancelable:true});"
                + "Object.defineProperty(e,'keyCode',{value:" + keyCode + "});"
                + "Object.defineProperty(e,'which',{value:" + keyCode + "});"
                + "document.dispatchEvent(e);})();", null);
    }

    public InputHandler getInputHandler() {
        return inputHandler;
    }

    STBApiBase getApi() {
        return api;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return inputHandler.processKeyEvent(event.getKeyCode(), event) || super.dispatchKeyEvent(event);
    }
}
