/*
 * Bundles two arguments of one of thirteen composables and replays the chosen one with a Composer
 * when invoked. The variant picks the target: MediaSelectionHost at 0, through to VoiceElement for
 * 12 and any higher or negative value. Invoke casts first and second to that target's parameter
 * types. Only the changed mask is stored, and none of these calls receives a default mask.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.data.model.DynamicLayout;
import com.dalbenex.eltatec.data.model.Message;
import com.dalbenex.eltatec.data.model.User;
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail;
import com.dalbenex.eltatec.data.model.websocket.PlanetBottomContent;
import com.dalbenex.eltatec.ui.component.main.ComposerPublicationCompletion;
import com.dalbenex.eltatec.ui.component.main.MainBackLayerScreenKt;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.MediaSelections;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;
import com.dalbenex.eltatec.ui.component.main.bottomsheet.ChatContentViewSheetKt;
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState;
import com.eltatec.ui.component.main.screen.ChannelSquareScreenKt;
import com.eltatec.ui.component.main.screen.ExperienceShopKt;
import com.eltatec.ui.component.main.screen.PersonalPageScreenKt;
import com.eltatec.ui.component.main.screen.PlanetBottomContentViewKt;
import com.eltatec.ui.component.main.screen.PlanetGameDiscoveryUiKt;
import com.eltatec.ui.component.main.screen.SquareCreateScreenKt;
import com.dalbenex.eltatec.utils.DynamicLayoutContentState;
import com.dalbenex.eltatec.utils.DynamicLayoutNode;
import com.dalbenex.eltatec.utils.DynamicLayoutRenderKt;
import com.dalbenex.eltatec.utils.DynamicLayoutVoiceKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

public final class CommonContentLambda implements Function2 {
    public final int variant;
    /**
     * First argument of the selected composable; its type depends on variant.
     */
    public final Object first;
    public final Object second;
    public final int changedFlags;

    /**
     * Parameter order is mask, variant, first, second, which differs from the field order, and
     * swapping the two ints selects a different composable. Types are not checked here, so a
     * mismatched first or second shows up as ClassCastException on invoke.
     */
    public CommonContentLambda(int i, int i2, Object obj, Object obj2) {
        this.variant = i2;
        this.first = obj;
        this.second = obj2;
        this.changedFlags = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            // Each variant sets bit 0 of the mask before updateChangedFlags; 0, 9 and the default
            // also check that the second argument is an Integer.
            case 0:
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                MediaSelectionHostKt.MediaSelectionHost((MediaSelections) this.first, (Function0) this.second, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 1:
                // The second invoke argument is never read in this case, so even a null there is
                // accepted.
                TravelingLayoutContentKt.RenderTravelingLayout((TravelingLayoutParameters) this.first, (DynamicLayoutContentState) this.second, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 2:
                MainBackLayerScreenKt.NavigationRibbonControls((ViewState) this.first, (Function0) this.second, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 3:
                ChatContentViewSheetKt.ChatDynamicLayoutActions((Message) this.first, (DynamicLayout) this.second, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 4:
                // Both captured values are cast to Integer; a null in either passes the cast and
                // reaches ChannelPlaceRows as null.
                ChannelSquareScreenKt.ChannelPlaceRows((Integer) this.first, (Integer) this.second, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 5:
                ExperienceShopKt.ExperienceDetailMenus((GameCatalogDetail) this.first, (Function4) this.second, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 6:
                // Variants 5 and 6 share the GameCatalogDetail first argument but differ in the
                // second: a Function4 for the menus, a Modifier for the poster.
                ExperienceShopKt.ExperiencePoster((GameCatalogDetail) this.first, (Modifier) this.second, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 7:
                PersonalPageScreenKt.PersonalChannelsScreen((User) this.first, (MainViewModel) this.second, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 8:
                PlanetBottomContentViewKt.PlanetBottomText((PlanetViewModel) this.first, (PlanetBottomContent) this.second, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 9:
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                // Both values are view models here, PlanetViewModel first and MainViewModel
                // second.
                PlanetGameDiscoveryUiKt.PlanetGameDetailContent((PlanetViewModel) this.first, (MainViewModel) this.second, composer2, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 10:
                SquareCreateScreenKt.PublicationActions((MainViewModel) this.first, (ComposerPublicationCompletion) this.second, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 11:
                // Variant 11 and the default both render a DynamicLayoutNode with a Modifier: a
                // Text node here, a Voice node below.
                DynamicLayoutRenderKt.TextElement((DynamicLayoutNode.Text) this.first, (Modifier) this.second, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            default:
                Composer composer3 = (Composer) obj;
                ((Integer) obj2).intValue();
                // Every variant not matched above ends here, so a wrong variant fails on the
                // DynamicLayoutNode.Voice cast unless first happens to be a Voice node.
                DynamicLayoutVoiceKt.VoiceElement((DynamicLayoutNode.Voice) this.first, (Modifier) this.second, composer3, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
