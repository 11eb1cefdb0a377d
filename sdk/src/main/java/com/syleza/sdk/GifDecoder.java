package com.syleza.sdk;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * Decodes a GIF's frames with glide's gifdecoder: read the bytes, then advance to each frame and
 * take its bitmap and delay.
 */
class GifDecoder {
    private final StandardGifDecoder decoder = new StandardGifDecoder(new BitmapProvider());

    /**
     * Returns 0 when the GIF was read.
     */
    int read(byte[] data) {
        return decoder.read(data);
    }

    int getFrameCount() {
        return decoder.getFrameCount();
    }

    void advance() {
        decoder.advance();
    }

    /**
     * The current frame's delay in milliseconds.
     */
    int getFrameDelay() {
        return decoder.getNextDelay();
    }

    /**
     * The current frame. The decoder draws the next frame over this bitmap, so keep a copy.
     */
    Bitmap getFrame() {
        return decoder.getNextFrame();
    }

    /**
     * Plain allocation, without pooling: released objects are left to the garbage collector.
     */
    private static class BitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
