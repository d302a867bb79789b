package com.dalbenex.eltatec.ui.component.common;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

/**
 * Binds the distances, sweeps and their precomputed sum, so that maxCircleExtent can be used as a
 * one-argument function of a Double.
 */
public final class NaturalGroupAvatarFunction implements Function1 {
    public final ArrayList $distances;
    public final double $distancesSum;
    public final ArrayList $sweeps;

    public NaturalGroupAvatarFunction(double d, ArrayList arrayList, ArrayList arrayList2) {
        this.$distancesSum = d;
        this.$distances = arrayList;
        this.$sweeps = arrayList2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        double doubleValue = ((Double) obj).doubleValue();
        // The sum goes before the per-call value in the argument list.
        return Double.valueOf(NaturalGroupAvatarKt.maxCircleExtent(this.$distances, this.$sweeps, this.$distancesSum, doubleValue));
    }
}
