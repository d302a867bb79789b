package com.dalbenex.eltatec.ui.component.main.layout;

import androidx.compose.ui.graphics.ImageBitmap;
import androidx.compose.ui.graphics.painter.BitmapPainter;
import androidx.compose.ui.res.ImageResources_androidKt;

import kotlin.jvm.functions.Function0;

/**
 * Builds a new BitmapPainter from a drawable in icons.resources on every call. Kind 0 uses one
 * image and any other kind uses the other.
 */
public final class PlanetIconPainterProvider implements Function0 {
    public final int kind;
    public final PlanetContentFilterIcons icons;

    public PlanetIconPainterProvider(PlanetContentFilterIcons icons, int kind) {
        this.kind = kind;
        this.icons = icons;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                // The value 6 marks the offset and size arguments as omitted, so BitmapPainter
                // draws the full image from offset zero.
                return new BitmapPainter(ImageResources_androidKt.imageResource(ImageBitmap.Companion, icons.resources,
                        2131231001), 0L, 0L, 6, null);
            default:
                return new BitmapPainter(ImageResources_androidKt.imageResource(ImageBitmap.Companion, icons.resources,
                        2131231000), 0L, 0L, 6, null);
        }
    }
}
