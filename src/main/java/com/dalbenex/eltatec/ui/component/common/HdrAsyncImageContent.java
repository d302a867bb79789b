/*
 * Captures an HdrAsyncImage call (model, description, modifier, scaling, colour filter and three
 * Function1 callbacks) and repeats it when invoked with a Composer and a boxed Integer. The fields
 * are final and forwarded untouched, so each repeat sees the same callback instances. changedBits
 * reaches updateChangedFlags with bit 0 set, and defaultBits is passed as captured.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.ColorFilter;
import androidx.compose.ui.layout.ContentScale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Calls {@code HdrAsyncImage} again with the captured arguments.
 */
public final class HdrAsyncImageContent implements Function2 {
    /**
     * Typed Object so any model kind HdrAsyncImage accepts can be stored; nothing is checked here.
     */
    public final Object model;
    public final String contentDescription;
    public final Modifier modifier;
    public final ContentScale contentScale;
    public final ColorFilter colorFilter;
    /**
     * The three callbacks onLoading, onSuccess and onError keep this order into the call.
     */
    public final Function1 onLoading;
    public final Function1 onSuccess;
    public final Function1 onError;
    public final int changedBits;
    public final int defaultBits;

    public HdrAsyncImageContent(
            final Object model,
            final String contentDescription,
            final Modifier modifier,
            final ContentScale contentScale,
            final ColorFilter colorFilter,
            final Function1 onLoading,
            final Function1 onSuccess,
            final Function1 onError,
            final int changedBits,
            final int defaultBits
    ) {
        this.model = model;
        this.contentDescription = contentDescription;
        this.modifier = modifier;
        this.contentScale = contentScale;
        this.colorFilter = colorFilter;
        this.onLoading = onLoading;
        this.onSuccess = onSuccess;
        this.onError = onError;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        // For example, changedBits 4 is sent as updateChangedFlags(5).
        HdrImagesKt.HdrAsyncImage(this.model, contentDescription, modifier, contentScale, colorFilter, onLoading, onSuccess, onError, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
        return Unit.INSTANCE;
    }
}
