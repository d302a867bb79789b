/*
 * Captures the arguments of one of two composable calls so the call can be repeated later by a
 * two-argument function of a Composer and an Integer. The variant field is fixed by the
 * constructor that ran. The String-first constructor sets 0 and replays AvatarActionMenu. The
 * Object-first constructor sets 1 and replays HapticOnValueChange. Both constructors fill the same
 * seven value fields, so several fields hold different kinds of value per variant and are cast
 * back on invoke.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.utils.FcHapticFeedback;
import com.dalbenex.eltatec.utils.HapticUtilsKt;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ActionMenuOrHapticLambda implements Function2 {
    public final boolean $enabled;
    public final int variant;
    public final Function $content;
    public final Object $dismissOnAction;
    /**
     * Holds an AvatarActionSection in variant 0 and an FcHapticFeedback in variant 1; a mismatched
     * value fails with ClassCastException only when invoked.
     */
    public final Enum $onAction;
    public final int $changed;
    public final int $default;
    public final Object $text;

    public ActionMenuOrHapticLambda(String str, boolean z, AvatarActionSection avatarActionSection, Function3 function3, Function3 function32, int i, int i2) {
        this.variant = 0;
        this.$text = str;
        this.$enabled = z;
        this.$onAction = avatarActionSection;
        this.$dismissOnAction = function3;
        this.$content = function32;
        this.$changed = i;
        this.$default = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                AvatarActionMenuKt.AvatarActionMenu((String) this.$text, this.$enabled, (AvatarActionSection) this.$onAction, (Function3) this.$dismissOnAction, (Function3) this.$content, composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed | 1), this.$default);
                return Unit.INSTANCE;
            default:
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                HapticUtilsKt.HapticOnValueChange(this.$text, (FcHapticFeedback) this.$onAction, this.$dismissOnAction, this.$enabled, (Function2) this.$content, composer2, RecomposeScopeImplKt.updateChangedFlags(this.$changed | 1), this.$default);
                return Unit.INSTANCE;
        }
    }

    public ActionMenuOrHapticLambda(Object obj, FcHapticFeedback fcHapticFeedback, Object obj2, boolean z, Function2 function2, int i, int i2) {
        this.variant = 1;
        this.$text = obj;
        this.$onAction = fcHapticFeedback;
        this.$dismissOnAction = obj2;
        this.$enabled = z;
        this.$content = function2;
        this.$changed = i;
        this.$default = i2;
    }
}
