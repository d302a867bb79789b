/*
 * Supplies a BitmapPainter for one of two drawable IDs and loads the image from the Resources held
 * by PlanetContentFilterIcons.
 */
package com.dalbenex.eltatec.ui.component.main.layout;

import androidx.compose.ui.graphics.ImageBitmap;
import androidx.compose.ui.graphics.painter.BitmapPainter;
import androidx.compose.ui.res.ImageResources_androidKt;

import kotlin.jvm.functions.Function0;

public final class PlanetIconPainterProvider implements Function0<BitmapPainter> {
    public final int kind;
    public final PlanetContentFilterIcons icons;

    public PlanetIconPainterProvider(PlanetContentFilterIcons icons, int kind) {
        this.kind = kind;
        this.icons = icons;
    }

    @Override
    public final BitmapPainter invoke() {
        ImageBitmap image;
        // Kind 0 selects one ID and any other kind selects the other. The class keeps no reference
        // to what it returns, so each invoke asks imageResource for the bitmap again.
        switch (kind) {
            case 0:
                image = ImageResources_androidKt.imageResource(ImageBitmap.Companion, icons.resources, 2131231001);
                break;
            default:
                image = ImageResources_androidKt.imageResource(ImageBitmap.Companion, icons.resources, 2131231000);
                break;
        }
        // BitmapPainter draws the full image from offset zero, with low filter quality (1).
        return PlanetContentFilterIconsKt.bitmapPainter(image);
    }
}
