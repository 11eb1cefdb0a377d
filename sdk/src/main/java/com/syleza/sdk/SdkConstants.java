package com.syleza.sdk;

/**
 * Another name for the animation log tag Keys holds.
 */
class SdkConstants extends Keys {
    static final String TAG = TAG_ANIMATION;
}
