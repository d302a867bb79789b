/*
 * Re-runs one of many parameterless composables on a Composer, chosen by variant, in the
 * (Composer, Int) shape Compose uses for restart lambdas. Each call ORs bit 1 into the captured
 * flags, passes the result through RecomposeScopeImplKt.updateChangedFlags and forwards it with
 * the composer; the Int argument is only unboxed. Variants 0 to 28 each name a target, and every
 * other value, including negatives, falls to SolarPhaseTransition.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.animation.EnterTransition;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.debug.DebugPerformanceOverlayKt;
import com.dalbenex.eltatec.ui.component.login.UnsupportedAppVersionScreenKt;
import com.dalbenex.eltatec.ui.component.main.MainActivityKt;
import com.dalbenex.eltatec.ui.component.main.MainBackLayerScreenKt;
import com.dalbenex.eltatec.ui.component.main.layout.TabRowKt;
import com.eltatec.ui.component.main.screen.AppUpdateReminderBannerKt;
import com.eltatec.ui.component.main.screen.ChannelMannagementScreenKt;
import com.eltatec.ui.component.main.screen.ChannelSquareScreenKt;
import com.eltatec.ui.component.main.screen.CreationsScreenKt;
import com.eltatec.ui.component.main.screen.DraftsScreenKt;
import com.eltatec.ui.component.main.screen.EventDetailScreenKt;
import com.eltatec.ui.component.main.screen.ExperiencePagesKt;
import com.eltatec.ui.component.main.screen.OneselfChannelSquareScreenKt;
import com.eltatec.ui.component.main.screen.PersonalWikiScreenKt;
import com.eltatec.ui.component.main.screen.ProfileScreenKt;
import com.eltatec.ui.component.main.screen.SquareCreateScreenKt;
import com.eltatec.ui.component.main.screen.StoryLineScreenKt;
import com.dalbenex.eltatec.ui.component.theme.ThemeKt;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * One instance stands for one composable call site. Variant and flags are fixed at construction,
 * so the same call can be made again later with the same changed bits.
 */
public final class ChatComposeScreenLambda implements Function2 {
    /**
     * Selector for the switch in invoke. Values 0 to 28 each have their own case.
     */
    public final int variant;
    /**
     * Changed-flag bits captured from the original composable call. The low bit is forced on in
     * invoke, not here.
     */
    public final int flags;

    /**
     * The first int is the flags and the second is the variant. So new ChatComposeScreenLambda(0,
     * 5) targets PreviewHomeTabBar with flags 0.
     */
    public ChatComposeScreenLambda(int i, int i2) {
        this.variant = i2;
        this.flags = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        ((Integer) obj2).intValue();
        int i = this.flags;
        Composer composer = (Composer) obj;
        // Example: flags 0 becomes 1 and flags 6 becomes 7 before the library adjusts the bit set.
        // Every branch receives this same value.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(i | 1);
        switch (this.variant) {
            case 0:
                ChatScreenKt.DefaultPreview(composer, updateChangedFlags);
                return Unit.INSTANCE;
            // Variants 1, 2 and 3 all render DebugPerformanceOverlay with identical arguments, so
            // choosing any of them gives the same result.
            case 1:
                DebugPerformanceOverlayKt.DebugPerformanceOverlay(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 2:
                DebugPerformanceOverlayKt.DebugPerformanceOverlay(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 3:
                DebugPerformanceOverlayKt.DebugPerformanceOverlay(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 4:
                UnsupportedAppVersionScreenKt.UnsupportedAppVersionScreen(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 5:
                MainActivityKt.PreviewHomeTabBar(composer, updateChangedFlags);
                return Unit.INSTANCE;
            // Variant 6 and variant 12 both call OwnPostsRibbonDateDisplay.
            case 6:
                MainBackLayerScreenKt.OwnPostsRibbonDateDisplay(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 7:
                MainBackLayerScreenKt.MainBackLayerScreen(composer, updateChangedFlags);
                return Unit.INSTANCE;
            // MainBackLayerScreenKt supplies variants 6 to 12, each a different composable from
            // that file except the repeat at 12.
            case 8:
                MainBackLayerScreenKt.PrivacyPolicyScreen(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 9:
                MainBackLayerScreenKt.OwnChannelSwitcher(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 10:
                MainBackLayerScreenKt.MainBackLayerNavigation(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 11:
                MainBackLayerScreenKt.BackLayerMainScreen(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 12:
                MainBackLayerScreenKt.OwnPostsRibbonDateDisplay(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 13:
                TabRowKt.MainTabNew(composer, updateChangedFlags);
                return Unit.INSTANCE;
            // Variants 14 to 28 dispatch to composables from the main screen package. Each is
            // called with only the composer and flags, so none receives caller arguments.
            case 14:
                AppUpdateReminderBannerKt.AppUpdateReminderBanner(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 15:
                ChannelMannagementScreenKt.ChannelMannagementScreen(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 16:
                ChannelSquareScreenKt.ChannelSquareRibbonActions(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 17:
                CreationsScreenKt.CreationsScreen(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 18:
                DraftsScreenKt.DraftsScreen(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 19:
                EventDetailScreenKt.EventDetailScreen(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 20:
                EventDetailScreenKt.EventDetailRibbonActions(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 21:
                ExperiencePagesKt.ExperienceSummaryRibbonActions(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 22:
                ExperiencePagesKt.GameSessionDetailRibbonActions(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 23:
                OneselfChannelSquareScreenKt.OneselfChannelSquareRibbonActions(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 24:
                PersonalWikiScreenKt.EmptyWikiPlaceholder(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 25:
                ProfileScreenKt.ProfileRibbonActions(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 26:
                ProfileScreenKt.DashedDivider(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 27:
                SquareCreateScreenKt.GridPreview(composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 28:
                StoryLineScreenKt.StoryLineRibbonActions(composer, updateChangedFlags);
                return Unit.INSTANCE;
            // Reached for variant 29 and for any value outside 0 to 28, including negatives. An
            // unexpected selector therefore still renders SolarPhaseTransition instead of failing.
            default:
                ThemeKt.SolarPhaseTransition(composer, updateChangedFlags);
                return Unit.INSTANCE;
        }
    }
}
