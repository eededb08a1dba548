/*
 * Stand-in for the APICloud engine's module base class: a module is created for a page, gets the
 * page's Context as mContext and is cleaned when the page closes.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    protected Context mContext;

    public UZModule(UZWebView webView) {
        mContext = webView.getContext();
        webView.addCleaner(this::onClean);
    }

    protected void onClean() {
    }
}
