package com.syleza.sdk;

/**
 * 002's name for the animation log tag Keys holds.
 */
class SdkConstants extends Keys {
    static final String TAG = TAG_ANIMATION;
}
