package com.syleza.sdk;

import android.os.Bundle;

/**
 * Puts one JSON value into a Bundle under its key, typed by the value's class (SdkUtils.jsonToBundle
 * and toBundle pick one per class).
 */
interface BundleSetter {
    void set(Bundle bundle, String key, Object value);
}

class BooleanHandler implements BundleSetter {
    public void set(Bundle bundle, String key, Object value) {
        bundle.putBoolean(key, (Boolean) value);
    }
}

class IntegerHandler implements BundleSetter {
    public void set(Bundle bundle, String key, Object value) {
        bundle.putInt(key, (Integer) value);
    }
}

class LongHandler implements BundleSetter {
    public void set(Bundle bundle, String key, Object value) {
        bundle.putLong(key, (Long) value);
    }
}

class DoubleHandler implements BundleSetter {
    public void set(Bundle bundle, String key, Object value) {
        bundle.putDouble(key, (Double) value);
    }
}

class StringHandler implements BundleSetter {
    public void set(Bundle bundle, String key, Object value) {
        bundle.putString(key, (String) value);
    }
}
