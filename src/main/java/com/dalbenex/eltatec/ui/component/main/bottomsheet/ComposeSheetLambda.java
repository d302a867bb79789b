/*
 * Restart lambda that re-runs either TextCreationSheet_942rkJo or
 * UnreadCommentsScreenKt.ThreadPostCard_942rkJo with captured arguments. Both targets take the
 * same shape of arguments: two objects, a width, an enabled flag and an action. One constructor
 * therefore stores them untyped, and invoke casts them by kind.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.focus.FocusManager;

import com.dalbenex.eltatec.data.model.Square;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.eltatec.ui.component.main.screen.UnreadCommentsScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class ComposeSheetLambda implements Function2 {
    // Selects which composable this restart lambda re-invokes
    public final int kind;
    /**
     * CoroutineScope for kind 0, Square for any other kind.
     */
    public final Object first;
    /**
     * FocusManager for kind 0, MainViewModel for any other kind.
     */
    public final Object second;
    public final float width;
    public final boolean enabled;
    public final Function0 action;
    public final int changed;

    /**
     * The caller must pair kind with matching first and second types; a mismatch throws
     * ClassCastException only when invoke runs, not here. Kind 0 selects the text creation sheet
     * and every other value selects the thread card.
     */
    public ComposeSheetLambda(Object first, Object second, float width, boolean enabled, Function0 action, int changed, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.width = width;
        this.enabled = enabled;
        this.action = action;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerArg, Object forceArg) {
        switch (this.kind) {
            case 0: {
                Composer composer = (Composer) composerArg;
                ((Integer) forceArg).intValue();
                // The low bit is forced on, as in the other restart lambda, before the flags reach
                // the target.
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                TextCreationSheetKt.TextCreationSheet_942rkJo((CoroutineScope) this.first, (FocusManager) this.second, this.width, this.enabled, this.action, composer, changedFlags);
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer) composerArg;
                ((Integer) forceArg).intValue();
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                UnreadCommentsScreenKt.ThreadPostCard_942rkJo((Square) this.first, (MainViewModel) this.second, this.width, this.enabled, this.action, composer, changedFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
