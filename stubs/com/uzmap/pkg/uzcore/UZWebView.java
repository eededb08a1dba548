/*
 * Stand-in for the APICloud engine's page (the engine is a host program that no registry serves):
 * it gives its modules the application's Context and, when the page closes, calls their onClean().
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UZWebView {
    private final Context mContext;
    private final List<Runnable> mCleaners = new ArrayList<>();

    public UZWebView(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    // Called for each module created for this page.
    public void addCleaner(Runnable cleaner) {
        mCleaners.add(cleaner);
    }

    // The page closes: each of its modules is cleaned.
    public void close() {
        for (Runnable cleaner : mCleaners) {
            cleaner.run();
        }
    }
}
