/*
 * Records a video's measured width and height in the render context's media size map, keyed by
 * video URL, unless the video already declares its own size.
 */
package com.dalbenex.eltatec.utils;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class VideoSizeRecorder implements Function2 {
    public final DynamicLayoutNode.Video video;
    public final DynamicLayoutRenderContext renderContext;

    public VideoSizeRecorder(final DynamicLayoutNode.Video $video, final DynamicLayoutRenderContext $renderContext) {
        this.video = $video;
        this.renderContext = $renderContext;
    }

    @Override
    public final Object invoke(final Object w, final Object h) {
        final Float width = (Float)w;
        final Float height = (Float)h;
        // Videos with a declared size add nothing, so the map only gets sizes measured here.
        if (this.video.getHasDeclaredSize()) {
            return Unit.INSTANCE;
        }
        this.renderContext.getMediaSizes().put(this.video.getVideoUrl(), new Pair<>(width, height));
        return Unit.INSTANCE;
    }
}
