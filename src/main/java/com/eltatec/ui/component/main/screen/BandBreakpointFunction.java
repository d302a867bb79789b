/*
 * Maps a band position to a breakpoint value for one page plan. The position picks a key from
 * indices and a band from the plan. The members of all that band's units are pooled and tested
 * against the key.
 */
package com.eltatec.ui.component.main.screen;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class BandBreakpointFunction implements Function1 {
    /**
     * Keys parallel to the plan's bands: position i here pairs with band i, so both lists must
     * cover every position passed to invoke.
     */
    public final ArrayList indices;
    public final boolean strict;
    public final Integer pinnedIndex;
    public final double bandCount;

    public final SquareBandPacker.PagePlan pagePlan;

    public BandBreakpointFunction(ArrayList indices, SquareBandPacker.PagePlan pagePlan, double bandCount, boolean strict, Integer pinnedIndex) {
        this.indices = indices;
        this.pagePlan = pagePlan;
        this.bandCount = bandCount;
        this.strict = strict;
        this.pinnedIndex = pinnedIndex;
    }

    // Returns the band's centre as a fraction of all bands, or -1 when the band is excluded.
    @Override
    public final Object invoke(Object obj) {
        int index = ((Number) obj).intValue();
        int key = ((Number) this.indices.get(index)).intValue();
        Iterable<SquareBandPacker.PlacedUnit> units = ((SquareBandPacker.Band) this.pagePlan.getBands().get(index)).getUnits();
        ArrayList<Integer> members = new ArrayList<>();
        for (SquareBandPacker.PlacedUnit placedUnit : units) {
            CollectionsKt.addAll(members, placedUnit.getUnit().getMembers());
        }
        // For index 2 and bandCount 4, a band that passes gives (2 + 0.5) / 4 = 0.625. members
        // holds each unit's members in unit order, with duplicates kept.
        return Double.valueOf(SquareBandPacker.INSTANCE.containsTarget(this.strict, this.pinnedIndex, key, members) ? -1.0d : (((double) index) + 0.5d) / this.bandCount);
    }
}
