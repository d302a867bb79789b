package com.dalbenex.eltatec.ui.component.common;

import android.graphics.RenderEffect;
import android.graphics.Shader;

public final class BlurEffects {
    /**
     * Creates a blur render effect that clamps at the edges.
     *
     * @param radiusX The horizontal blur radius (in pixels)
     * @param radiusY The vertical blur radius (in pixels)
     * @return A RenderEffect that applies a blur
     */
    public static RenderEffect createBlurEffect(float radiusX, float radiusY) {
        // RenderEffect.createBlurEffect needs API 31 or later. CLAMP repeats the edge pixels
        // beyond the bounds.
        return RenderEffect.createBlurEffect(radiusX, radiusY, Shader.TileMode.CLAMP);
    }
}
