/*
 * Packs two unrelated callbacks into one Function1. The constructor used fixes mode, and mode
 * decides how the shared Object fields are read. In mode 0 the argument is a unit position inside
 * a band and the result is a Double. In mode 1 the argument is a slider position and the result
 * says whether it was forwarded.
 */
package com.eltatec.ui.component.main.screen;

public final class BandSliderLambda implements kotlin.jvm.functions.Function1 {
    /**
     * Holds the Band in mode 0 and the Context in mode 1; the other two Object fields likewise
     * change type with mode.
     */
    public final java.lang.Object band;
    public final java.lang.Object list;
    public final java.lang.Object integer;
    public final int index;
    public final boolean flag;
    public final int mode;
    public BandSliderLambda(int index, SquareBandPacker.Band band, java.util.ArrayList list, boolean flag, java.lang.Integer integer) {
        super();
        this.mode = 0;
        this.index = index;
        this.band = band;
        this.list = list;
        this.flag = flag;
        this.integer = integer;
    }
    
    /**
     * Mode 0 returns -1.0 when containsTarget reports a match for the members of unit i, and
     * otherwise element i of list, so list must be at least as long as the band's units. Mode 1
     * calls updateSliderPosition only when flag is true and returns that flag.
     */
    @java.lang.Override()
    public final java.lang.Object invoke(java.lang.Object value) {
        switch (this.mode) {
            case 0: {
                int i = ((java.lang.Number)value).intValue();
                double a;
                boolean excluded = SquareBandPacker.INSTANCE.containsTarget(this.flag, (java.lang.Integer)this.integer, this.index, ((SquareBandPacker.PlacedUnit)((SquareBandPacker.Band)this.band).getUnits().get(i)).getUnit().getMembers());
                if (excluded) {
                    a = -1.0;
                } else {
                    a = ((java.lang.Number)((java.util.ArrayList)this.list).get(i)).doubleValue();
                }
                return a;
            }
            default: {
                float f = ((java.lang.Number)value).floatValue();
                boolean c = this.flag;
                if (c) {
                    ComposerPrecisionSliderKt.updateSliderPosition(this.index, (android.content.Context)this.band, (androidx.compose.runtime.State)this.list, (androidx.compose.runtime.State)this.integer, f);
                    c = true;
                }
                return java.lang.Boolean.valueOf(c);
            }
        }
    }
    
    public BandSliderLambda(boolean flag, int index, android.content.Context context, androidx.compose.runtime.State firstState, androidx.compose.runtime.State secondState) {
        super();
        this.mode = 1;
        this.flag = flag;
        this.index = index;
        this.band = context;
        this.list = firstState;
        this.integer = secondState;
    }
}
