/*
 * Maps a member index within one placed unit to a fraction along that unit, or to -1.0 when
 * containsTarget matches that single member.
 */
package com.eltatec.ui.component.main.screen;

public final class BandUnitPackingFunction implements kotlin.jvm.functions.Function1 {
    public final int bandIndex;
    public final SquareBandPacker.PlacedUnit placedUnit;
    public final boolean reversed;
    public final java.lang.Integer threshold;
    public BandUnitPackingFunction(int bandIndex, SquareBandPacker.PlacedUnit placedUnit, boolean reversed, java.lang.Integer threshold) {
        super();
        this.bandIndex = bandIndex;
        this.placedUnit = placedUnit;
        this.reversed = reversed;
        this.threshold = threshold;
    }
    
    /**
     * The fraction is the member's centre: member 2 of 4 gives (2 + 0.5) / 4 = 0.625, so results
     * lie strictly between 0 and 1. obj must be a valid index into the unit's members.
     */
    @java.lang.Override()
    public final java.lang.Object invoke(java.lang.Object obj) {
        int memberIndex = ((java.lang.Number) obj).intValue();
        SquareBandPacker.PlacedUnit unit = this.placedUnit;
        boolean isActive = SquareBandPacker.INSTANCE.containsTarget(this.reversed, this.threshold, this.bandIndex, kotlin.collections.CollectionsKt.listOf(unit.getUnit().getMembers().get(memberIndex)));
        return java.lang.Double.valueOf(isActive ? -1.0d : (((double) memberIndex) + 0.5d) / ((double) unit.getUnit().getMembers().size()));
    }
}
