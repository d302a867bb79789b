/*
 * Builds an Android RenderEffect blur with separate horizontal and vertical radii.
 */
package com.eltatec.ui.component.main.screen;

import android.graphics.RenderEffect;
import android.graphics.Shader;

public final class BlurEffectUtils {

    /**
     * DECAL tiling makes samples beyond the content edges transparent. RenderEffect needs API 31
     * or later.
     */
    public static RenderEffect createBlurEffect(float radiusX, float radiusY) {
        RenderEffect createBlurEffect;
        createBlurEffect = RenderEffect.createBlurEffect(radiusX, radiusY, Shader.TileMode.DECAL);
        return createBlurEffect;
    }
}
