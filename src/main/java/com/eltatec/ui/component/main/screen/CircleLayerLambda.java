/*
 * Replays FcCircleLayer with the layer id, radius, point geometry, source id, extrusion height,
 * role string and stroke width captured at construction. The Compose runtime can then recompose
 * that one layer. invoke casts its first argument to Composer and ignores the second.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.mapbox.geojson.Point;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CircleLayerLambda implements Function2 {
    public final int $layerId;
    public final double $radiusValue;
    public final Point $geometryValue;
    public final String $sourceId;
    public final double $fillExtrusionHeightValue;
    public final String $layerRole;
    public final double $styleStrokeWidthValue;
    public final int $$changed;
    public final int $$default;

    /**
     * The first seven arguments follow FcCircleLayer's own parameter order, and the last two are
     * the change bits and the default mask.
     */
    public CircleLayerLambda(int i, double d, Point point, String str, double d2, String str2, double d3, int i2, int i3) {
        this.$layerId = i;
        this.$radiusValue = d;
        this.$geometryValue = point;
        this.$sourceId = str;
        this.$fillExtrusionHeightValue = d2;
        this.$layerRole = str2;
        this.$styleStrokeWidthValue = d3;
        this.$$changed = i2;
        this.$$default = i3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // Bit 0 is set on $$changed before updateChangedFlags, while $$default is passed through
        // unchanged.
        PlanetMapScreenKt.FcCircleLayer(this.$layerId, this.$radiusValue, this.$geometryValue, this.$sourceId, this.$fillExtrusionHeightValue, this.$layerRole, this.$styleStrokeWidthValue, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), this.$$default);
        return Unit.INSTANCE;
    }
}
