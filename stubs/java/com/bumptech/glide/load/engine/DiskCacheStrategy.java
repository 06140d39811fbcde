package com.bumptech.glide.load.engine;

/**
 * Stand-in for Glide's DiskCacheStrategy. The stand-in keeps no disk cache, so every strategy
 * loads the image from its source.
 */
public enum DiskCacheStrategy {
    ALL
}
