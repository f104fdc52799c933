/*
 * Picks a BitmapFactory sample size from the image size already stored in options.
 */
package com.prinovio.allsongs;

import android.graphics.BitmapFactory;

/**
 * The largest power of two that keeps a decoded image at least as large as the requested size.
 */
public final class SampleSizeCalculator {
    private SampleSizeCalculator() {
    }

    public static int calculate(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        int sampleSize = 1;
        // Doubles while one more halving still meets both requests. For 4000x3000 against
        // 1000x700, 2000x1500 and 1000x750 fit but 500x375 does not, so the result is 4.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
