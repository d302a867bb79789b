/*
 * Header listener for ImageDecoder that forces a software bitmap and sets the target size so the
 * longer side is at most 4096 pixels, keeping the aspect ratio and never scaling up.
 */
package com.dalbenex.eltatec.ui.component.main;

import android.graphics.ImageDecoder;

import kotlin.Pair;
import kotlin.math.MathKt;

public final class ImageSizeLimiter implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        // Software allocation yields a bitmap whose pixels live in ordinary memory instead of a
        // hardware-only buffer.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);

        int originalWidth = info.getSize().getWidth();
        int originalHeight = info.getSize().getHeight();

        // Scale down so the longer side is at most 4096 px, never up
        double scaleFactor = Math.min(
            1.0,
            4096.0 / Math.max(originalWidth, originalHeight)
        );

        // Example: 8000x6000 gives a factor of 0.512 and a result of 4096x3072; for 10000x1 the
        // height rounds to 0, so the max with 1 keeps it valid.
        int newWidth = Math.max(1, MathKt.roundToInt(originalWidth * scaleFactor));
        int newHeight = Math.max(1, MathKt.roundToInt(originalHeight * scaleFactor));

        Pair<Integer, Integer> targetSize = new Pair<>(newWidth, newHeight);

        decoder.setTargetSize(targetSize.component1().intValue(), targetSize.component2().intValue());
    }
}
