/*
 * Callback shared by eight screen composables, ranging from card import and nearby people to
 * planet map pieces and a wiki text field. The constructors store an untyped first and second
 * value, a boolean flag and the changed bits. invoke casts these to the types the composable for
 * kind expects and calls it with the composer Compose supplies. Kind 3 has a constructor of its
 * own, and the other two constructors let the caller pick kind.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.animation.core.Transition;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.data.model.websocket.PlanetBottomContent;
import com.dalbenex.eltatec.data.model.websocket.StepDetail;
import com.dalbenex.eltatec.ui.component.main.CardImportSnapshot;
import com.dalbenex.eltatec.ui.component.main.FindPeopleSnapshot;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

// Recomposes one of several screen composables, chosen by kind.
public final class ScreenContentInvoker implements Function2 {
    public final int changedBits;
    /**
     * Its type depends on kind: it may be a snapshot, a step, a Function1, a Transition, a
     * Function0, a String or bottom content.
     */
    public final Object first;
    public final boolean flag;
    public final int kind;
    public final Object second;

    /**
     * Here the changed bits come first and kind second, and second must be a Function0.
     */
    public ScreenContentInvoker(int i, int i2, Object obj, Function0 function0, boolean z) {
        this.kind = i2;
        this.flag = z;
        this.first = obj;
        this.second = function0;
        this.changedBits = i;
    }

    /**
     * Always builds kind 3, with second holding the view model.
     */
    public ScreenContentInvoker(FindPeopleSnapshot snapshot, MainViewModel vm, boolean isPermissionGranted, int i) {
        this.kind = 3;
        this.first = snapshot;
        this.second = vm;
        this.flag = isPermissionGranted;
        this.changedBits = i;
    }

    /**
     * Fills the same fields as the first constructor, but flag comes before second and kind comes
     * last. second may be any object, such as the MainViewModel that kind 0 needs.
     */
    public ScreenContentInvoker(Object obj, boolean z, Object obj2, int i, int i2) {
        this.kind = i2;
        this.first = obj;
        this.flag = z;
        this.second = obj2;
        this.changedBits = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // The casts of first and second must match kind, or recomposition fails with
        // ClassCastException. All kinds set the lowest changed bit through
        // updateChangedFlags.
        switch (this.kind) {
            case 0:
                CardImportScreenKt.CardImportScreen((CardImportSnapshot) this.first, this.flag, (MainViewModel) this.second, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            case 1:
                ExperiencePagesKt.CompletedStepRow((StepDetail) this.first, this.flag, (Function0) this.second, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            case 2:
                // In this kind first is the Function1, and flag leads the argument list.
                ExperienceShopKt.ExperiencePurchaseMenu(this.flag, (kotlin.jvm.functions.Function1) this.first, (Function0) this.second, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            case 3:
                Composer composer2 = composer;
                NearbySearchScreenKt.NearbyPeopleContent((FindPeopleSnapshot) this.first, (MainViewModel) this.second, this.flag, composer2, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            case 4:
                Composer composer3 = composer;
                PlanetBottomContentViewKt.PlanetHeroButton((PlanetBottomContent) this.first, this.flag, (Function0) this.second, composer3, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            case 5:
                Composer composer4 = composer;
                // first must be a Transition here for the bubble collapse to complete.
                PlanetCheckinMarkerKt.CompletePlanetBubbleCollapse(this.flag, (Transition) this.first, (Function0) this.second, composer4, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            case 6:
                // Both first and second are Function0 in this kind.
                PlanetMapScreenKt.SquareEditActionPill(this.flag, (Function0) this.first, (Function0) this.second, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            // Any kind above 6 or below 0 treats first as a String and second as a Function1.
            default:
                WikiParagraphEditorKt.WikiEditorTextField((java.lang.String) this.first, this.flag, (kotlin.jvm.functions.Function1) this.second, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
        }
    }
}
