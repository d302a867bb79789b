package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.unit.dp

/** Corner radius constants for the Friends Cafe Compose UI. Philosophy: Semantic radius tokens for use in Shapes definitions and components. */
object FcRadii {
    /** Card corner radius - Tight corners for cards in the bento grid system. */
    val card = FcSpacing.tight

    /** Bento grid cell radius - Clean modular tiles with precise corners. */
    val bento = FcSpacing.tight

    /** Dialog/panel corner radius (2 × card) - Standard corner for panels and dialogs. */
    val panel = card * 2

    /** Control element corner radius (4dp) - Fine corners for interactive controls. */
    val control = 4.dp

    /** Micro radius (2dp) - Small details and tiny corners. */
    val micro = 2.dp

    /** Hairline radius (1dp) - Thinnest visible corner radius. */
    val hairline = 1.dp

    /** Modal sheet radius (16dp) - Large radius for full-screen modal sheets. */
    val sheet = 16.dp

    /** Media container inner radius (4dp). */
    val mediaInner = 4.dp

    /** Inline video surface radius (3dp). */
    val mediaVideo = 3.dp

    /** Stadium corner radius (50dp) - Used for fully rounded "pill" shapes. */
    val pill = 50.dp

    /** Person card corner radius. */
    val personCard = FcSpacing.compact + FcSpacing.tight

    /**
     * Radii taken from FcSpacing change with it. card, bento and panelCorner all share tight, and
     * panel doubles it.
     */
    val panelCorner = FcSpacing.tight

    /**
     * Uses loose spacing instead of tight, so it can differ from panelCorner.
     */
    val narrowPanelCorner = FcSpacing.loose
}
