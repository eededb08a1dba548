/*
 * Stand-in for a third-party Volley wrapper that no registry serves: one request queue for the
 * application, GET requests sent by real Volley, and a listener that hears the real answer or error.
 */
package com.android.volley.manager;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RequestManager {
    private static final RequestManager sInstance = new RequestManager();
    private RequestQueue mQueue;

    public interface RequestListener {
        void onRequest();

        void onSuccess(String response, Map<String, String> headers, String url, int statusCode);

        void onError(String errorMsg, String url, int statusCode);
    }

    public static RequestManager getInstance() {
        return sInstance;
    }

    // Only the first call creates the queue.
    public synchronized void init(Context context) {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context);
        }
    }

    public void get(final String url, final RequestListener listener, int actionId) {
        listener.onRequest();
        Request<String> request = new Request<String>(Request.Method.GET, url, error -> {
            NetworkResponse response = error.networkResponse;
            listener.onError(String.valueOf(error), url, response == null ? -1 : response.statusCode);
        }) {
            private NetworkResponse mResponse;

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                mResponse = response;
                return Response.success(new String(response.data, StandardCharsets.UTF_8),
                        HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(String response) {
                listener.onSuccess(response, mResponse.headers, url, mResponse.statusCode);
            }
        };
        request.setTag(actionId);
        mQueue.add(request);
    }
}
