/*
 * Callback that pushes a captured origin and blur radius into a PlanetAnnotationPresentation when
 * run.
 */
package com.eltatec.ui.component.main.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlanetAnnotationUpdate implements Function0 {

    public final PlanetAnnotationPresentation presentation;

    /**
     * Passed to update as-is, together with blurRadius; neither value is changed after
     * construction.
     */
    public final long origin;

    public final float blurRadius;

    public PlanetAnnotationUpdate(PlanetAnnotationPresentation planetAnnotationPresentation, long origin, float blurRadius) {
        this.presentation = planetAnnotationPresentation;
        this.origin = origin;
        this.blurRadius = blurRadius;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // update re-applies the frame only when the origin or the blur radius changed.
        this.presentation.update(this.origin, this.blurRadius);
        return Unit.INSTANCE;
    }
}
