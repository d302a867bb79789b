/*
 * Holds the arguments of one RelationshipTreeView call so Compose can run that call again with a
 * Composer when its scope restarts. invoke casts its first argument to Composer and ignores the
 * second. It passes every stored value through unchanged, except changedFlags, which gets bit 0
 * set and then goes through updateChangedFlags.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class RelationshipTreeViewContent implements Function2 {
    public final String label;
    public final double progress;
    public final RelationshipTreeSpecies species;
    public final double fraction;
    public final boolean animated;
    public final RelationshipFarewellPhase phase;
    public final Function0 onClick;
    public final Modifier modifier;
    public final int changedFlags;
    public final int extraFlags;

    /**
     * Parameters fill the fields by position, not by name: the first goes to label, the second to
     * progress, and so on, down to the last one, which goes to extraFlags.
     */
    public RelationshipTreeViewContent(final String $xText, final double $height, final RelationshipTreeSpecies $content, final double $animated, final boolean $normalized, final RelationshipFarewellPhase $showWhiteBoss, final Function0 $modifier, final Modifier $treeMode, final int $onTreeClick, final int $changed) {
        this.label = $xText;
        this.progress = $height;
        this.species = $content;
        this.fraction = $animated;
        this.animated = $normalized;
        this.phase = $showWhiteBoss;
        this.onClick = $modifier;
        this.modifier = $treeMode;
        this.changedFlags = $onTreeClick;
        this.extraFlags = $changed;
    }

    @Override
    public final Object invoke(final Object p0, final Object p1) {
        final Composer it = (Composer)p0;
        // extraFlags is passed as stored. Only changedFlags is adjusted, and setting bit 0 marks
        // the restarted call as forced for Compose.
        RelationshipTreeViewKt.RelationshipTreeView(this.label, this.progress, this.species, this.fraction, this.animated, this.phase, this.onClick, this.modifier, it, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 0x1), this.extraFlags);
        return Unit.INSTANCE;
    }
}
