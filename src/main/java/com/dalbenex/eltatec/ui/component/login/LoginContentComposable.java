/*
 * Holds every argument of one of two content composables so that a recomposition scope can call it
 * again. Kind 0, from the constructor that starts with two booleans, replays
 * LoginScreenKt.LoginStep with a String subtitle in extra and a three-argument content lambda.
 * Kind 1 replays DynamicLayoutUtilsKt.ExoPlayerComp with a secondary action in extra and a
 * two-argument content lambda. Because extra and content are loosely typed, invoke casts them by
 * kind, and both branches pass changed with bit 0 set through updateChangedFlags while passing
 * defaults untouched.
 */
package com.dalbenex.eltatec.ui.component.login;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.utils.DynamicLayoutUtilsKt;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final /* synthetic */ class LoginContentComposable implements Function2 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ String text;
    public final /* synthetic */ Modifier modifier;
    public final /* synthetic */ boolean flag;
    public final /* synthetic */ float amount;
    public final /* synthetic */ Function0 action;
    /**
     * A String subtitle for kind 0 and a Function0 secondary action for kind 1.
     */
    public final /* synthetic */ Object extra;
    public final /* synthetic */ boolean secondFlag;
    public final /* synthetic */ boolean thirdFlag;
    /**
     * A Function3 for kind 0 and a Function2 for kind 1; the casts in invoke rely on this pairing.
     */
    public final /* synthetic */ Function content;
    public final /* synthetic */ int changed;
    public final /* synthetic */ int defaults;

    /**
     * The parameter order matches the ExoPlayerComp call in invoke, so the arguments reach it in
     * the same sequence they arrive here.
     */
    public /* synthetic */ LoginContentComposable(String text, Modifier modifier, boolean flag, float amount, Function0 action, Function0 secondaryAction, boolean secondFlag, boolean thirdFlag, Function2 content, int changed, int defaults) {
        this.kind = 1;
        this.text = text;
        this.modifier = modifier;
        this.flag = flag;
        this.amount = amount;
        this.action = action;
        this.extra = secondaryAction;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
        this.content = content;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object rawComposer, Object rawFlags) {
        int kind = this.kind;
        Function content = this.content;
        Object extra = this.extra;
        switch (kind) {
            case 0: {
                String subtitle = (String) extra;
                Function3 stepContent = (Function3) content;
                Composer composer = (Composer) rawComposer;
                ((Integer) rawFlags).getClass();
                // Bit 0 marks the re-run as forced, as in kind 1.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                // LoginStep takes flag and secondFlag first and amount after the modifier, so the
                // call order differs from the field order.
                LoginScreenKt.LoginStep(this.flag, this.secondFlag, this.text, subtitle, this.action, this.modifier, this.amount, stepContent, composer, updateChangedFlags, this.defaults);
                return Unit.INSTANCE;
            }
            default: {
                Function0 secondaryAction = (Function0) extra;
                Function2 playerContent = (Function2) content;
                Composer composer = (Composer) rawComposer;
                ((Integer) rawFlags).intValue();
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                DynamicLayoutUtilsKt.ExoPlayerComp(this.text, this.modifier, this.flag, this.amount, this.action, secondaryAction, this.secondFlag, this.thirdFlag, playerContent, composer, updateChangedFlags, this.defaults);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Begins with the two booleans, as the LoginStep call does, and sets kind 0.
     */
    public /* synthetic */ LoginContentComposable(boolean flag, boolean secondFlag, String text, String subtitle, Function0 action, Modifier modifier, boolean thirdFlag, float amount, Function3 content, int changed, int defaults) {
        this.kind = 0;
        this.flag = flag;
        this.secondFlag = secondFlag;
        this.text = text;
        this.extra = subtitle;
        this.action = action;
        this.modifier = modifier;
        this.thirdFlag = thirdFlag;
        this.amount = amount;
        this.content = content;
        this.changed = changed;
        this.defaults = defaults;
    }
}
