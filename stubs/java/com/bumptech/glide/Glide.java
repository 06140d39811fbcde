package com.bumptech.glide;

import android.app.Activity;

/**
 * Stand-in for Glide's entry point: Glide.with(activity) starts an image load.
 */
public final class Glide {

    private Glide() {
    }

    public static RequestManager with(Activity activity) {
        return new RequestManager(activity);
    }
}
