package com.eltatec.ui.component.main.screen;

import androidx.compose.ui.graphics.TransformOrigin;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Pushes a new transform origin and blur radius into a presentation, redrawing only on change.
 */
public final class PlanetAnnotationUpdate implements Function0 {

    public final PlanetAnnotationPresentation presentation;

    public final long origin;

    public final float blurRadius;

    public PlanetAnnotationUpdate(PlanetAnnotationPresentation planetAnnotationPresentation, long origin, float blurRadius) {
        this.presentation = planetAnnotationPresentation;
        this.origin = origin;
        this.blurRadius = blurRadius;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        PlanetAnnotationPresentation planetAnnotationPresentation = this.presentation;
        long current = planetAnnotationPresentation.transformOrigin;
        long origin = this.origin;
        // The origin is a packed long, so it is compared by value through equals_impl0.
        boolean sameOrigin = TransformOrigin.equals_impl0(current, origin);
        float radius = this.blurRadius;
        // Only re-apply the frame when origin or blur radius changed.
        if (!sameOrigin || planetAnnotationPresentation.maxBlurRadius != radius) {
            // Both fields are written before applyFrame so the frame uses the new values.
            planetAnnotationPresentation.transformOrigin = origin;
            planetAnnotationPresentation.maxBlurRadius = radius;
            planetAnnotationPresentation.applyFrame();
        }
        return Unit.INSTANCE;
    }
}
