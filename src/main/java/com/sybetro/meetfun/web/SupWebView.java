/*
 * Adds nothing to WebView; the two constructors let it be created in code or inflated from a
 * layout.
 */
package com.sybetro.meetfun.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The web page's view (activity_main_web's webview). */
public class SupWebView extends WebView {
    public SupWebView(Context context) {
        super(context);
    }

    public SupWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
