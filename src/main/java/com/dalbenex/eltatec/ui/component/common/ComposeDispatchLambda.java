/*
 * Packs the arguments of one of six composables into a Function2 that Compose can call later with
 * a Composer. The six are the avatar submenu item, channel byline, composer actions layout,
 * spacetime dialog, shop footer and live activity rows. A constructor fixes selector and fills the
 * shared fields, and invoke casts field1 and field2 back to the types the chosen composable takes.
 * The fields are final, so an instance repeats the same call with the same values each time it is
 * invoked.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;
import com.eltatec.ui.component.main.screen.ChannelAuthorPresentation;
import com.eltatec.ui.component.main.screen.ChannelSquareScreenKt;
import com.eltatec.ui.component.main.screen.ComposerActionsLayoutKt;
import com.eltatec.ui.component.main.screen.ComposerSpacetimeDialogKt;
import com.eltatec.ui.component.main.screen.ExperienceShopKt;
import com.eltatec.ui.component.main.screen.HomeScreenKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function5;

public final class ComposeDispatchLambda implements Function2 {

    // Chooses which composable invoke() renders.
    public final int selector;
    /**
     * field1 and field2 change type with selector: a String and a Function0 under 0, a List and a
     * VerticalScrollTransitionViewport under 2. A mismatch with selector only shows up as a
     * ClassCastException inside invoke.
     */
    public final Object field1;
    public final Object field2;
    public final boolean flag;
    /**
     * int1 is passed as the changed mask: raw for selectors 0, 1 and 4, and with bit 0 set for the
     * rest. int2 always passes through unchanged as the last argument.
     */
    public final int int1;
    public final int int2;

    /**
     * Fixes selector 4, so invoke renders ShopSelectedFooter with the detail first and the view
     * model second.
     */
    public ComposeDispatchLambda(GameCatalogDetail detail, PlanetViewModel viewModel, boolean flag, int int1, int int2) {
        this.selector = 4;
        this.field1 = detail;
        this.field2 = viewModel;
        this.flag = flag;
        this.int1 = int1;
        this.int2 = int2;
    }

    @Override
    public final Object invoke(Object object1, Object object2) {
        // Only the first argument is read, and the cast throws ClassCastException if it is not a
        // Composer; the second argument is ignored.
        Composer composer = (Composer) object1;
        return switch (this.selector) {
            case 0 -> {
                AvatarActionMenuKt.AvatarSubmenuItem((String) this.field1, this.flag, (Function0) this.field2,
                        composer, this.int1, this.int2);
                yield Unit.INSTANCE;
            }
            case 1 -> {
                ChannelSquareScreenKt.ChannelOverviewByline((ChannelAuthorPresentation) this.field1,
                        this.flag, (Function1) this.field2, composer, this.int1, this.int2);
                yield Unit.INSTANCE;
            }
            case 2 -> {
                // int1 is ORed with 1 before updateChangedFlags, so an int1 of 4 becomes 5.
                ComposerActionsLayoutKt.ComposerActionsLayout((List) this.field1, this.flag,
                        (VerticalScrollTransitionViewport) this.field2, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1), this.int2);
                yield Unit.INSTANCE;
            }
            case 3 -> {
                // field2 is read as the dialog's first argument and field1 as its third, matching
                // the Function0/Function5 constructor, which stores them swapped.
                ComposerSpacetimeDialogKt.ComposerSpacetimeDialog((Function0) this.field2, this.flag,
                        (Function5) this.field1, composer, RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1),
                        this.int2);
                yield Unit.INSTANCE;
            }
            case 4 -> {
                ExperienceShopKt.ShopSelectedFooter((GameCatalogDetail) this.field1,
                        (PlanetViewModel) this.field2, this.flag, composer, this.int1, this.int2);
                yield Unit.INSTANCE;
            }
            // Selector 5 and any other unlisted value, negative ones included, land here.
            default -> {
                HomeScreenKt.ExperienceLiveActivityRows((List) this.field1, this.flag, (Function1) this.field2,
                        composer, RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1), this.int2);
                yield Unit.INSTANCE;
            }
        };
    }

    /**
     * Accepts any selector without checking it against the types of field1 and field2; flag sits
     * between field1 and field2 in the parameter list.
     */
    public ComposeDispatchLambda(Object field1, boolean flag, Object field2, int int1, int int2, int selector) {
        this.selector = selector;
        this.field1 = field1;
        this.flag = flag;
        this.field2 = field2;
        this.int1 = int1;
        this.int2 = int2;
    }

    /**
     * Fixes selector 3. For example, (action, true, content, 4, 0) renders
     * ComposerSpacetimeDialog(action, true, content, composer, updateChangedFlags(5), 0).
     */
    public ComposeDispatchLambda(Function0 action, boolean flag, Function5 content, int int1, int int2) {
        this.selector = 3;
        this.field2 = action;
        this.flag = flag;
        this.field1 = content;
        this.int1 = int1;
        this.int2 = int2;
    }
}
