/*
 * Produces sort keys for item indices from each prepared item's previous placement, one kind of
 * key per variant.
 */
package com.eltatec.ui.component.main.screen;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class BandSortKeyFunction implements Function1 {
    /**
     * Variant 0 keys by page, variant 1 by y and variant 2 by x.
     */
    public final int variant;
    public final List bands;

    public BandSortKeyFunction(List bands, int variant) {
        this.variant = variant;
        this.bands = bands;
    }

    // Keys by the previous placement's page, y or x; items without one sort last or at zero.
    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0: {
                SquareBandPacker.Previous previous = ((SquareBandPacker.Prepared) this.bands.get(((Number) obj).intValue())).getItem().getPrevious();
                // Items with no previous placement get Integer.MAX_VALUE, so in an ascending sort
                // they follow every placed item.
                return Integer.valueOf(previous != null ? previous.getPage() : Integer.MAX_VALUE);
            }
            case 1: {
                SquareBandPacker.Previous previous = ((SquareBandPacker.Prepared) this.bands.get(((Number) obj).intValue())).getItem().getPrevious();
                // A missing placement keys as 0.0 here, so it ties with an item whose previous y
                // is exactly 0.
                return previous != null ? Double.valueOf(previous.getY()) : Double.valueOf(0.0);
            }
            case 2: {
                SquareBandPacker.Previous previous = ((SquareBandPacker.Prepared) this.bands.get(((Number) obj).intValue())).getItem().getPrevious();
                return previous != null ? Double.valueOf(previous.getX()) : Double.valueOf(0.0);
            }
            default:
                ((Number) obj).intValue();
                return this.bands;
        }
    }
}
