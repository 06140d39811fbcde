package com.bumptech.glide;

import android.content.Context;

/**
 * Stand-in for Glide's RequestManager: makes a request for one image.
 */
public final class RequestManager {

    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    /** A file path, a file:// or content:// Uri, or an http(s) URL. */
    public RequestBuilder load(String modelo) {
        return new RequestBuilder(context, modelo);
    }
}
