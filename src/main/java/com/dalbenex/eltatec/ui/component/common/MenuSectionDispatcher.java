/*
 * Repeats a call to one of four composables that each take one value and a boolean flag. Unlike
 * the other dispatchers it holds no defaultBits, and each target gets only the updated changed
 * flags. The general constructor accepts any index and value. The Function3 constructor always
 * yields index 0, the FcAnimatedMenuSection path.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.ui.component.main.screen.CirclesIndexMenuItemKt;
import com.eltatec.ui.component.main.screen.CirclesScreenKt;
import com.eltatec.ui.component.main.screen.TimelineFoldingKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Calls one of several composables again with the captured arguments; {@code index} selects which.
 */
public final class MenuSectionDispatcher implements Function2 {
    /**
     * Selects the target: 0 FcAnimatedMenuSection, 1 ContactAvatarGrid, 2 CirclesIndexMenuItem.
     * Any other value calls TimelineConnector. value is cast differently in each branch.
     */
    public final int index;
    /**
     * Holds a Function3, a List, a String or a Modifier depending on index; a wrong pairing fails
     * with ClassCastException in invoke.
     */
    public final Object value;
    public final boolean flag;
    public final int changedBits;

    /**
     * Does not check that value matches the type invoke will cast it to for the given index.
     */
    public MenuSectionDispatcher(
            final int changedBits,
            final boolean flag,
            final int index,
            final Object value
    ) {
        this.index = index;
        this.value = value;
        this.flag = flag;
        this.changedBits = changedBits;
    }

    /**
     * Shortcut for the FcAnimatedMenuSection case: fixes index at 0 and stores content in value.
     */
    public MenuSectionDispatcher(final boolean flag, final Function3 content, final int changedBits) {
        this.index = 0;
        this.flag = flag;
        this.value = content;
        this.changedBits = changedBits;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        if (this.index == 0) {
            Function3 content = (Function3) this.value;
            Composer composer = (Composer) p1;
            ((Integer) p2).intValue();
            ProvidableCompositionLocal<MenuExpansionState> localMenuExpansionState = FcExpandableMenuItemKt.getLocalMenuExpansionState();
            // For example, changedBits 8 reaches FcAnimatedMenuSection as updateChangedFlags(9);
            // no defaults mask follows.
            FcExpandableMenuItemKt.FcAnimatedMenuSection(this.flag, content, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
            return Unit.INSTANCE;
        }
        if (this.index == 1) {
            List names = (List) this.value;
            Composer composer = (Composer) p1;
            ((Integer) p2).intValue();
            // Passes changedBits with the force bit set.
            CirclesScreenKt.ContactAvatarGrid(names, this.flag, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
            return Unit.INSTANCE;
        }
        if (this.index == 2) {
            String label = (String) this.value;
            Composer composer = (Composer) p1;
            ((Integer) p2).intValue();
            CirclesIndexMenuItemKt.CirclesIndexMenuItem(label, this.flag, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
            return Unit.INSTANCE;
        }
        // Fallback for index 3 and any other value outside 0 to 2.
        Modifier modifier = (Modifier) this.value;
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        TimelineFoldingKt.TimelineConnector(modifier, this.flag, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
        return Unit.INSTANCE;
    }
}
