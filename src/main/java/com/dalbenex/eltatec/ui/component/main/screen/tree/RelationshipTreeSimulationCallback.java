/*
 * Turns one-argument callbacks into calls on a RelationshipTreeSimulation, with times given in
 * seconds. kind 0 treats its argument as a tilt and queues a gust stamped with the current
 * System.nanoTime in seconds. Any other kind treats its argument as a frame time and advances the
 * simulation to it.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class RelationshipTreeSimulationCallback implements Function1 {
    public final int kind;
    public final RelationshipTreeSimulation simulation;

    public RelationshipTreeSimulationCallback(final RelationshipTreeSimulation $simulation, final int $kind) {
        this.kind = $kind;
        this.simulation = $simulation;
    }

    @Override
    public final Object invoke(final Object it) {
        switch (this.kind) {
            case 0: {
                // An argument that is not a Double fails here with ClassCastException.
                final Double tilt = (Double)it;
                // Dividing by 1.0E9 turns nanoseconds into seconds, so 2,500,000,000 ns becomes
                // 2.5 s. System.nanoTime has an arbitrary origin, so this value is only meaningful
                // next to other nanoTime readings.
                final double timestampSeconds = System.nanoTime() / 1.0E9;
                this.simulation.enqueueGust(tilt, timestampSeconds);
                return Unit.INSTANCE;
            }
            default: {
                // Frame time arrives in nanoseconds
                final double timestampSeconds = ((Long)it).longValue() / 1.0E9;
                this.simulation.simulateStep(timestampSeconds);
                return Unit.INSTANCE;
            }
        }
    }
}
