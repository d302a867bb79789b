package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.eltatec.ui.component.main.screen.CreateScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Composable callbacks taking a flag and a content slot; {@code variant} selects the target. */
public final class CreateScreenLambda implements Function2 {
    public final int variant;
    public final boolean enabled;
    public final Function2 content;
    public final int changed;

    public CreateScreenLambda(boolean enabled, Function2 content, int changed, int variant) {
        this.variant = variant;
        this.enabled = enabled;
        this.content = content;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object flags) {
        // Variant 0 goes to the planet ribbon leading control, and every other value goes to the
        // crossfade panel. Both restart with the captured changed, and the flags argument is ignored.
        switch (this.variant) {
            case 0:
                MainBackLayerScreenKt.RibbonLeadingControl(this.enabled, this.content, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                CreateScreenKt.ComposerPanelCrossfade(this.enabled, this.content, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
