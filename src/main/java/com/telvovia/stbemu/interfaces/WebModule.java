/*
 * A contract that returns a MyWebView, either with no argument or by a position.
 */
package com.telvovia.stbemu.interfaces;

import com.telvovia.stbemu.web.MyWebView;

public interface WebModule {
    MyWebView getWebView();

    MyWebView getWebView(int pos);
}
