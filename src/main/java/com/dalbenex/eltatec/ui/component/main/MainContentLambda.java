/*
 * One Function2 class stands for four composable call sites. It stores up to four untyped
 * arguments plus the changed flags. On invoke it casts them to the chosen target's parameter types
 * and calls that target with the given composer. The second invoke argument is unused.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.text.TextStyle;

import com.eltatec.ui.component.main.screen.ComposerActivityGridKt;
import com.eltatec.ui.component.main.screen.PersonalWikiScreenKt;
import com.dalbenex.eltatec.utils.DynamicLayoutRenderKt;
import com.dalbenex.eltatec.utils.PermissionType;

import java.util.List;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Composable content callbacks sharing one class; {@code variant} selects the target. */
public final class MainContentLambda implements Function2 {
    public final int variant;
    /**
     * The four slots are untyped and their meaning depends entirely on variant, so a mismatch
     * surfaces as ClassCastException at invoke.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int changed;

    public MainContentLambda(Object first, Object second, Object third, Function fourth, int changed, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object flags) {
        switch (this.variant) {
            // Each branch passes changed with its lowest bit set, normalized by
            // updateChangedFlags, as the restart flags. Any variant above 2 or below 0 reaches
            // SeriesCapsuleMenu.
            case 0:
                ((MainActivity) this.first).PermissionAlertDialog((PermissionType) this.second, (Function0) this.third, (Function0) this.fourth, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 1:
                // Variant 1 reads fourth as the list and third as the callback, so the grid
                // receives them in the reverse of slot order.
                ComposerActivityGridKt.ComposerActivityGrid((String) this.first, (Double) this.second, (List) this.fourth, (Function0) this.third, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 2:
                PersonalWikiScreenKt.WikiParagraphSheet((String) this.first, (String) this.second, (Function0) this.third, (Function1) this.fourth, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                DynamicLayoutRenderKt.SeriesCapsuleMenu((List) this.first, (Integer) this.second, (TextStyle) this.third, (Function1) this.fourth, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }

    /**
     * Fixes variant 1 and stores the list and callback in the slots the variant 1 branch reads
     * them from. Argument order follows the grid's signature, not the field order.
     */
    public MainContentLambda(String first, Double second, List fourth, Function0 third, int changed) {
        this.variant = 1;
        this.first = first;
        this.second = second;
        this.fourth = fourth;
        this.third = third;
        this.changed = changed;
    }
}
