/*
 * Replays WikiSectionBody for variants 0 and 1, or previewLoginScreen for any other variant, with
 * stored arguments and the Composer it is given. The fields are typed loosely so one class can
 * carry both argument lists, and each case casts target and the function fields to what its
 * composable takes.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.login.LoginScreenKt;
import com.dalbenex.eltatec.ui.component.login.LoginViewModel;

import java.util.List;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PersonalWikiLoginLambda implements Function2 {
    public final int variant;
    public final boolean flag;
    // Variants 0 and 1 hold one-argument callbacks here; the login variant holds its send-phone
    // click and send-auth callbacks.
    public final Function onSelect;
    public final Function onToggle;

    public final Function0 onClick;
    /**
     * A List of sections for the wiki variants, a LoginViewModel for the login variant. The wrong
     * kind fails only at invoke, with a ClassCastException.
     */
    public final Object target;
    /**
     * Passed as a one-argument callback in every variant.
     */
    public final Function handler;
    public final int changed;

    public PersonalWikiLoginLambda(Object target, boolean flag, Function0 onClick, Function onSelect, Function onToggle, Function handler, int changed, int variant) {
        this.variant = variant;
        this.target = target;
        this.flag = flag;
        this.onClick = onClick;
        this.onSelect = onSelect;
        this.onToggle = onToggle;
        this.handler = handler;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        switch (this.variant) {
            case 0: {
                ((Number) flags).intValue();
                List list = (List) this.target;
                boolean z = this.flag;
                Function0 function0 = this.onClick;
                // Here onSelect, onToggle and handler are all cast to Function1.
                PersonalWikiScreenKt.WikiSectionBody(list, z, function0, (Function1) this.onSelect, (Function1) this.onToggle, (Function1) this.handler, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            }
            case 1: {
                ((Number) flags).intValue();
                List list = (List) this.target;
                boolean z = this.flag;
                Function0 function0 = this.onClick;
                // Identical to variant 0, so both values produce the same call.
                PersonalWikiScreenKt.WikiSectionBody(list, z, function0, (Function1) this.onSelect, (Function1) this.onToggle, (Function1) this.handler, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            }
            default:
                ((Number) flags).intValue();
                // Unlike the wiki variants, onSelect is cast to Function0 here, so a login
                // instance must be built with a no-argument callback in that slot.
                LoginViewModel loginViewModel = (LoginViewModel) this.target;
                boolean z = this.flag;
                Function0 function0 = this.onClick;
                // Back, the send-phone click, send-auth and the code submit.
                LoginScreenKt.previewLoginScreen(loginViewModel, z, function0, (Function0) this.onSelect, (Function1) this.onToggle, (Function1) this.handler, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
