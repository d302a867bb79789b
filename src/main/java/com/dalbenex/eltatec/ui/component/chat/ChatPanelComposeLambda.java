/*
 * Replays one of six composables on a Composer, chosen by variant, from loosely typed fields that
 * each branch casts to the types its target needs. Four constructors fill the fields in different
 * orders. Two of them fix variants 1 and 0. The other two take the variant as their last argument:
 * one for calls carrying a Function4 content slot, and one for calls carrying a Modifier. Every
 * branch passes the captured defaults mask through unchanged beside the adjusted changed flags.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.geometry.Rect;

import com.dalbenex.eltatec.data.model.UnifiedContentReferenceState;
import com.dalbenex.eltatec.ui.component.login.LoginScreenKt;
import com.eltatec.ui.component.main.screen.ComposerPopupKt;
import com.eltatec.ui.component.main.screen.HomeNotificationLayoutKt;
import com.eltatec.ui.component.main.screen.HomeNotificationPresentation;
import com.dalbenex.eltatec.utils.ExtensionUtilsKt;

import java.util.List;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

public final class ChatPanelComposeLambda implements Function2 {
    public final int variant;
    /**
     * Leading argument of the target. Depending on variant it is a List,
     * UnifiedContentReferenceState, Function0, HomeNotificationPresentation or String.
     */
    public final Object item;
    /**
     * A Modifier for variants 0, 1, 2 and the default branch, and a Function4 content lambda for
     * variants 3 and 4.
     */
    public final Object modifierOrContent;
    public final float size;
    /**
     * A Function2 for variants 0 and 2, a Function1 for 1, a Rect for 3, an Integer for 4 and a
     * Function0 for the default branch.
     */
    public final Object callbackOrAnchor;
    public final int changed;
    /**
     * Bitmask telling the callee which parameters to fill with their defaults. It is never altered
     * here.
     */
    public final int defaults;

    public ChatPanelComposeLambda(UnifiedContentReferenceState state, Modifier modifier, float f, Function1 function1, int i, int i2) {
        this.variant = 1;
        this.item = state;
        this.modifierOrContent = modifier;
        this.size = f;
        this.callbackOrAnchor = function1;
        this.changed = i;
        this.defaults = i2;
    }

    public ChatPanelComposeLambda(List list, Function2 function2, float f, Modifier modifier, int i, int i2) {
        this.variant = 0;
        this.item = list;
        this.callbackOrAnchor = function2;
        this.size = f;
        this.modifierOrContent = modifier;
        this.changed = i;
        this.defaults = i2;
    }

    /**
     * Fits variants 3 and 4, where obj2 is the anchor (Rect or Integer) and the Function4 is the
     * content. Other variant values would make the casts in invoke fail.
     */
    public ChatPanelComposeLambda(Object obj, float f, Object obj2, Function4 function4, int i, int i2, int i3) {
        this.variant = i3;
        this.item = obj;
        this.size = f;
        this.callbackOrAnchor = obj2;
        this.modifierOrContent = function4;
        this.changed = i;
        this.defaults = i2;
    }

    /**
     * Fits variant 2 and the default branch, which expect a Modifier and a function in
     * callbackOrAnchor. Variants 3 and 4 would fail their Function4 cast with objects built here.
     */
    public ChatPanelComposeLambda(Object obj, float f, Modifier modifier, Function function, int i, int i2, int i3) {
        this.variant = i3;
        this.item = obj;
        this.size = f;
        this.modifierOrContent = modifier;
        this.callbackOrAnchor = function;
        this.changed = i;
        this.defaults = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Each variant sets the forced bit, normalises the flags and returns Unit.
        switch (this.variant) {
            // Variant 0 is produced only by the List constructor.
            case 0:
                ((Integer) obj2).intValue();
                Function2 function2 = (Function2) this.callbackOrAnchor;
                Modifier modifier = (Modifier) this.modifierOrContent;
                Composer composer = (Composer) obj;
                ChatScreenKt.RemoteVideoGrid((List) this.item, function2, this.size, modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            case 1:
                UnifiedContentReferenceState unifiedContentReferenceState = (UnifiedContentReferenceState) this.item;
                float f = this.size;
                Modifier modifier2 = (Modifier) this.modifierOrContent;
                Function1 function1 = (Function1) this.callbackOrAnchor;
                ((Integer) obj2).intValue();
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                // The quote preview takes the modifier before the size. Variants 0 and 2 put the
                // size first.
                UnifiedContentQuoteCardKt.UnifiedContentQuotePreview_942rkJo(unifiedContentReferenceState, modifier2, f, function1, (Composer) obj, updateChangedFlags, this.defaults);
                return Unit.INSTANCE;
            case 2:
                Function0 function0 = (Function0) this.item;
                Modifier modifier3 = (Modifier) this.modifierOrContent;
                Function2 function2a = (Function2) this.callbackOrAnchor;
                ((Integer) obj2).intValue();
                LoginScreenKt.LoginStepRevealLayout(function0, this.size, modifier3, function2a, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            case 3:
                ((Integer) obj2).intValue();
                ComposerPopupKt.ComposerPopup_DzVHIIc((Function0) this.item, this.size, (Rect) this.callbackOrAnchor, (Function4) this.modifierOrContent, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            case 4:
                ((Integer) obj2).intValue();
                HomeNotificationLayoutKt.HomeNotificationLayout_DzVHIIc((HomeNotificationPresentation) this.item, this.size, (Integer) this.callbackOrAnchor, (Function4) this.modifierOrContent, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            // Covers variant 5 and any value outside 0 to 4, and expects a String item with a
            // Function0 callback.
            default:
                ((Integer) obj2).intValue();
                ExtensionUtilsKt.FcRoundedAvatarWithBorder_DzVHIIc((String) this.item, this.size, (Modifier) this.modifierOrContent, (Function0) this.callbackOrAnchor, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
        }
    }
}
