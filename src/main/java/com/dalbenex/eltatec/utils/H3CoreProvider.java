/*
 * Supplies default or lazily built values as a no-argument function, with caseIndex choosing which
 * one. Several branches return constants: Unit, null, true, false or an empty list. Others build
 * fresh objects, such as a main-looper Handler or playback and render contexts. Case 0 derives a
 * number from a standing pose, and every index outside 0 to 20 creates an H3Core.
 */
package com.dalbenex.eltatec.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.compose.runtime.ProvidableCompositionLocal;

import com.dalbenex.eltatec.ui.component.theme.SolarThemePalette;
import com.uber.h3core.H3Core;

import java.util.List;
import java.util.Map;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;

public final class H3CoreProvider implements Function0 {
    public final int caseIndex;

    public H3CoreProvider(final int caseIndex) {
        this.caseIndex = caseIndex;
    }

    @Override
    public final Object invoke() {
        try {
            // The unused field reads make sure the owning classes are initialized
            switch (this.caseIndex) {
                // Adds 0.21 to the second component of getHead() for a HopFigure in the stand
                // pose, so a second component of 1.5 gives 1.71.
                case 0: { return ((Number)new HopFigure(HopPoses.INSTANCE.getStand()).getHead().getSecond()).doubleValue() + 0.21;
                }
                case 1: {
                    final AppFeedback feedback = AppFeedback.INSTANCE;
                    // Each call returns a new Handler that posts to the main thread's Looper.
                    return new Handler(Looper.getMainLooper());
                }
                case 2: {
                    final ProvidableCompositionLocal<Map<String, Bitmap>> exportBitmaps = DynamicLayoutExportKt.getLocalExportImages();
                    return null;
                }
                case 3: {
                    final ProvidableCompositionLocal<SolarThemePalette> palette = DynamicLayoutPaletteKt.getLocalDynamicLayoutPalette();
                    return null;
                }
                case 4: { return Unit.INSTANCE;
                }
                case 5: {
                    final ProvidableCompositionLocal<DynamicLayoutPlaybackContext> playbackLocal = DynamicLayoutRenderKt.getLocalDynamicLayoutPlaybackContext();
                    // Each call builds a new context; nothing is cached here.
                    return new DynamicLayoutPlaybackContext();
                }
                case 6: {
                    final ProvidableCompositionLocal<DynamicLayoutPlaybackContext> playbackLocal = DynamicLayoutRenderKt.getLocalDynamicLayoutPlaybackContext();
                    return new DynamicLayoutRenderContext();
                }
                case 7: {
                    final ProvidableCompositionLocal<List<Integer>> nodePath = DynamicLayoutSizingKt.getLocalDynamicLayoutNodePath();
                    // EmptyList.INSTANCE is Kotlin's shared empty list, so every call returns the
                    // same object.
                    return EmptyList.INSTANCE;
                }
                case 8: {
                    final float spacing = DynamicLayoutUtilsKt.getDividerVerticalSpacing();
                    return Unit.INSTANCE;
                }
                case 9: {
                    final float spacing = DynamicLayoutUtilsKt.getDividerVerticalSpacing();
                    return Unit.INSTANCE;
                }
                case 10: {
                    final float spacing = DynamicLayoutUtilsKt.getDividerVerticalSpacing();
                    return Unit.INSTANCE;
                }
                case 11: {
                    final float spacing = DynamicLayoutUtilsKt.getDividerVerticalSpacing();
                    return Boolean.FALSE;
                }
                case 12: {
                    final float spacing = DynamicLayoutUtilsKt.getDividerVerticalSpacing();
                    return Boolean.TRUE;
                }
                case 13: {
                    final float spacing = DynamicLayoutUtilsKt.getDividerVerticalSpacing();
                    return null;
                }
                case 14: {
                    return EmptyList.INSTANCE;
                }
                // Cases 15 to 20, like 4, 8, 9 and 10, return Unit, Kotlin's no-value result.
                case 15: { return Unit.INSTANCE;
                }
                case 16: { return Unit.INSTANCE;
                }
                case 17: { return Unit.INSTANCE;
                }
                case 18: { return Unit.INSTANCE;
                }
                case 19: { return Unit.INSTANCE;
                }
                case 20: { return Unit.INSTANCE;
                }
                // Reached by every caseIndex above 20 and by any negative one.
                default: {
                    final H3Location location = H3Location.INSTANCE;
                    // Falls back to the system library loader when the bundled one fails; only a
                    // failure of the fallback leaves this branch, through the outer handler.
                    try {
                        // Each call creates a new H3Core; nothing here keeps it.
                        return H3Core.newInstance();
                    } catch (final Throwable e) {
                        return H3Core.newSystemInstance();
                    }
                }
            }
        } catch (final Throwable thrown) {
            // The outer catch covers every branch, so a failure, including one from the H3
            // fallback, reaches the caller as the same Throwable rather than a wrapper.
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions pass through without declaring them
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so this rethrows the same object. The
        // RuntimeException return type exists only so callers can write "throw rethrow(...)";
        // nothing is ever returned.
        throw (T) thrown;
    }
}
