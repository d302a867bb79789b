package com.dalbenex.eltatec.ui.component.common;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

/**
 * Binds the radii, positions and a centre x, so that enclosingRadius can be used as a one-argument
 * function of the centre y.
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
        // The centre x goes before the per-call value in the argument list.
        return Double.valueOf(NaturalGroupAvatarKt.enclosingRadius(this.$distances, this.$sweeps, this.$distancesSum, doubleValue));
    }
}
