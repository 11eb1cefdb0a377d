package com.syleza.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads images into a disk cache under the app's cache folder, one folder per namespace
 * ("qgpush" for notifications, "qginapp" for in-app campaigns), so they are at hand when a
 * notification or a campaign is drawn.
 */
class ImageLoader {
    private static final String PUSH_NAMESPACE = "qgpush";

    /**
     * Prefetches a notification image as it is. Failures are only logged.
     */
    static void load(Context context, String url) {
        load(context, url, 1f);
    }

    /**
     * Prefetches a notification image resized by scale (1 keeps its size). Failures are only
     * logged.
     */
    static void load(Context context, String url, float scale) {
        try {
            fetch(context, url, scale);
        } catch (Exception e) {
            SdkUtils.log(LogLevel.DEBUG, "ImageLoader", "Image %s not loaded: %s", url, e);
        }
    }

    /**
     * Downloads an image into the namespace's cache unless it is there already.
     */
    static void load(Context context, String url, String namespace) throws IOException {
        File file = cacheFile(context, namespace, url);
        if (!file.exists()) {
            write(file, SdkUtils.downloadBytes(url));
        }
    }

    /**
     * Reads the cache only, so it can run on the UI thread: null when the image is absent.
     */
    static Bitmap loadBitmap(Context context, String url, String namespace) {
        return BitmapFactory.decodeFile(cacheFile(context, namespace, url).getPath());
    }

    /**
     * A notification image from the cache; downloaded, resized by scale and cached first when
     * absent. The cache key holds the scale.
     */
    static Bitmap fetch(Context context, String url, float scale) throws IOException {
        File file = cacheFile(context, PUSH_NAMESPACE, scale == 1f ? url : url + "@" + scale);
        if (!file.exists()) {
            byte[] bytes = SdkUtils.downloadBytes(url);
            if (scale != 1f) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                bytes = out.toByteArray();
            }
            write(file, bytes);
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    private static File cacheFile(Context context, String namespace, String key) {
        File dir = new File(context.getCacheDir(), "qgimages/" + namespace);
        dir.mkdirs();
        return new File(dir, SdkUtils.sha1Hex(key));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // Written aside and renamed, so a reader never sees half a file.
        File part = new File(file.getPath() + ".part");
        FileOutputStream out = new FileOutputStream(part);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        if (!part.renameTo(file)) {
            throw new IOException("Cannot store " + file);
        }
    }
}
