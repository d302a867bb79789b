/*
 * Turns a measured IntSize into an edge value on a shared NavigationRibbonEdges. Kind 0 writes the
 * trailing edge and any other kind writes the leading edge.
 */
package com.dalbenex.eltatec.ui.component.main.layout;

import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.ui.unit.IntSize;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Records the measured width (upper 32 bits of the packed size) as a ribbon edge.
public final class EdgeSizeUpdater implements Function1 {
    public final int kind;
    public final NavigationRibbonEdges edges;

    public EdgeSizeUpdater(NavigationRibbonEdges edges, int kind) {
        this.kind = kind;
        this.edges = edges;
    }

    @Override
    public final Object invoke(Object o) {
        int kind = this.kind;
        NavigationRibbonEdges edges = this.edges;
        IntSize size = (IntSize) o;
        switch (kind) {
            case 0:
                {
                    // IntSize packs width in the upper 32 bits, so a 120 by 48 size packs as (120
                    // << 32) | 48 and the shift yields 120; the height is dropped.
                    edges.setTrailing((int) (size.getPackedValue() >> 32));
                    return Unit.INSTANCE;
                }
            default:
                {
                    edges.setLeading((int) (size.getPackedValue() >> 32));
                    return Unit.INSTANCE;
                }
        }
    }
}
