/*
 * Stand-in for the APICloud engine's call context: the JSON arguments of one call from the page,
 * and the page's callback that success() hands each result to.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

import java.util.function.Consumer;

public class UZModuleContext {
    private final JSONObject mArgs;
    private final Consumer<JSONObject> mCallback;

    public UZModuleContext(JSONObject args, Consumer<JSONObject> callback) {
        mArgs = args;
        mCallback = callback;
    }

    public JSONObject get() {
        return mArgs;
    }

    public boolean isNull(String name) {
        return mArgs.isNull(name);
    }

    public JSONObject optJSONObject(String name) {
        return mArgs.optJSONObject(name);
    }

    // The engine keeps the callback after each result; deleteCallback is not needed here.
    public void success(JSONObject ret, boolean deleteCallback) {
        mCallback.accept(ret);
    }
}
