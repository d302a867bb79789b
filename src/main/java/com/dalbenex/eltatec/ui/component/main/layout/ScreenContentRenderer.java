/*
 * Holds one screen composable's arguments in five untyped slots plus two masks, and replays that
 * composable when Compose calls invoke with a Composer and an Integer mask. Each typed constructor
 * fixes kind and fills the slots in its own order, and invoke casts the slots back to the types
 * that kind's composable takes. Nothing checks slot types at construction, so a mismatch passed
 * through the generic constructor shows up as a ClassCastException on the first invoke. Except for
 * kind 4, changedFlags gets bit 0 ORed in before updateChangedFlags, and defaultFlags passes
 * through unchanged.
 */
package com.dalbenex.eltatec.ui.component.main.layout;

import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.State;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.text.AnnotatedString;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;
import com.eltatec.ui.component.main.screen.ExperiencePagesKt;
import com.eltatec.ui.component.main.screen.ExperienceShopKt;
import com.eltatec.ui.component.main.screen.SquareScreenKt;
import com.eltatec.ui.component.main.screen.SquareScrollWorkGate;
import com.eltatec.ui.component.main.screen.StorylineTextContentKt;
import com.dalbenex.eltatec.ui.component.main.screen.playback.AdventureSummaryScreenKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

// Recomposition lambda shared by several screens; the kind selects which composable is rendered.
public final class ScreenContentRenderer implements Function2 {
    /**
     * Selects the composable. 0 is CompoundRibbonIndexMenu, 1 GameSessionDetailPage, 2
     * ExperienceShopScreen, 3 ExperienceMessageState, 4 SquarePageMediaHost and 5
     * StorylineTextContent. Any other value gives AdventureSummaryScreen. Kinds 0 and 5 come only
     * from the generic constructor.
     */
    public final int kind;
    /**
     * For kind 4 this holds the value that SquarePageMediaHost takes first, not a mask.
     */
    public final int changedFlags;
    /**
     * Slot meanings depend on kind: text holds a String for kinds 0, 1, 3 and 5 and the default, a
     * PlanetViewModel for kind 2 and a State for kind 4.
     */
    public final Object text;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    /**
     * Holds a function for most kinds, but a String for kind 5.
     */
    public final Object callback;
    /**
     * For kind 4 this is the mask that gets bit 0 ORed in; for every other kind it is passed on
     * unchanged.
     */
    public final int defaultFlags;

    /**
     * Builds a kind 4 renderer; its first argument becomes SquarePageMediaHost's first argument
     * and its last argument becomes the changed mask.
     */
    public ScreenContentRenderer(int changedFlags, State text, State primary, PagerState secondary,
            SquareScrollWorkGate tertiary, Function2 callback, int defaultFlags) {
        kind = 4;
        this.changedFlags = changedFlags;
        this.text = text;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.callback = callback;
        this.defaultFlags = defaultFlags;
    }

    /**
     * Compose passes the Composer and an Integer changed mask. The mask is ignored and the stored
     * flags are used instead.
     */
    @Override
    public final Object invoke(Object o, Object o1) {
        int kind = this.kind;
        int changedFlags = this.changedFlags;
        Object callback = this.callback;
        Object tertiary = this.tertiary;
        Object text = this.text;
        Object secondary = this.secondary;
        Object primary = this.primary;
        switch (kind) {
            case 0:
                {
                    String label = (String) text;
                    // Kind 0 expects text as a String, primary as a List, secondary and tertiary
                    // as Function4 and callback as Function0.
                    List items = (List) primary;
                    Function4 function = (Function4) secondary;
                    Function4 function1 = (Function4) tertiary;
                    Function0 function2 = (Function0) callback;
                    Composer composer = (Composer) o;
                    ((Integer) o1).intValue();
                    CompoundRibbonIndexMenuKt.CompoundRibbonIndexMenu(label, items, function, function1, function2, composer,
                            RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    // Kind 1 reads the view model from primary and the label from text, matching
                    // the constructor that sets kind 1.
                    PlanetViewModel model = (PlanetViewModel) primary;
                    Function0 function = (Function0) callback;
                    Function0 function1 = (Function0) secondary;
                    Function1 function2 = (Function1) tertiary;
                    String label = (String) text;
                    Composer composer = (Composer) o;
                    ((Integer) o1).intValue();
                    ExperiencePagesKt.GameSessionDetailPage(model, function, function1, function2, label, composer,
                            RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    // Kind 2 keeps its PlanetViewModel in text, so a String placed there by the
                    // generic constructor with kind 2 fails this cast.
                    PlanetViewModel model = (PlanetViewModel) text;
                    Function0 function = (Function0) callback;
                    Function0 function1 = (Function0) primary;
                    Function1 function2 = (Function1) secondary;
                    Function1 function3 = (Function1) tertiary;
                    Composer composer = (Composer) o;
                    ((Integer) o1).intValue();
                    ExperienceShopKt.ExperienceShopScreen(model, function, function1, function2, function3, composer,
                            RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    // Kind 3 reads an ImageVector, two Strings, a Modifier and a Function2, in the
                    // slots its constructor filled.
                    ImageVector vector = (ImageVector) primary;
                    String label = (String) text;
                    String subtitle = (String) secondary;
                    Modifier modifier = (Modifier) tertiary;
                    Function2 function = (Function2) callback;
                    Composer composer = (Composer) o;
                    ((Integer) o1).getClass();
                    // The getClass call just before only checks the mask for null, as intValue
                    // does in the other kinds.
                    ExperienceShopKt.ExperienceMessageState(vector, label, subtitle, modifier, function, composer,
                            RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
                    return Unit.INSTANCE;
                }
            case 4:
                {
                    // Example: a renderer built with (3, a, b, pager, gate, f, 6) calls
                    // SquarePageMediaHost with 3 first and a mask made from 6 | 1 = 7.
                    State state = (State) text;
                    State state1 = (State) primary;
                    PagerState state2 = (PagerState) secondary;
                    SquareScrollWorkGate gate = (SquareScrollWorkGate) tertiary;
                    Function2 function = (Function2) callback;
                    Composer composer = (Composer) o;
                    ((Integer) o1).getClass();
                    // This constructor keeps the page in changedFlags and the changed mask in defaultFlags.
                    SquareScreenKt.SquarePageMediaHost(this.changedFlags, state, state1, state2, gate, function,
                            composer, RecomposeScopeImplKt.updateChangedFlags(defaultFlags | 1));
                    return Unit.INSTANCE;
                }
            case 5:
                {
                    String label = (String) text;
                    // Kind 5 expects a String, an AnnotatedString, two Modifiers and, in callback,
                    // a String.
                    AnnotatedString string = (AnnotatedString) primary;
                    Modifier modifier = (Modifier) secondary;
                    Modifier modifier1 = (Modifier) tertiary;
                    String subtitle = (String) callback;
                    Composer composer = (Composer) o;
                    ((Integer) o1).intValue();
                    StorylineTextContentKt.StorylineTextContent(label, string, modifier, modifier1, subtitle, composer,
                            RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
                    return Unit.INSTANCE;
                }
            default:
                {
                    // Kind 6 from its constructor and any unmatched kind land here, so an unknown
                    // kind still casts primary to PlanetViewModel.
                    PlanetViewModel model = (PlanetViewModel) primary;
                    MainViewModel model1 = (MainViewModel) secondary;
                    String label = (String) text;
                    String subtitle = (String) tertiary;
                    Function3 function = (Function3) callback;
                    Composer composer = (Composer) o;
                    ((Integer) o1).intValue();
                    AdventureSummaryScreenKt.AdventureSummaryScreen(model, model1, label, subtitle, function, composer,
                            RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
                    return Unit.INSTANCE;
                }
        }
    }

    /**
     * Builds a kind 3 renderer for ExperienceMessageState; here changedFlags and defaultFlags keep
     * their usual roles.
     */
    public ScreenContentRenderer(ImageVector primary, String text, String secondary, Modifier tertiary, Function2 callback,
            int changedFlags, int defaultFlags) {
        kind = 3;
        this.primary = primary;
        this.text = text;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.callback = callback;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    /**
     * Builds a kind 6 renderer, which invoke sends to the default AdventureSummaryScreen branch.
     */
    public ScreenContentRenderer(PlanetViewModel primary, MainViewModel secondary, String text, String tertiary,
            Function3 callback, int changedFlags, int defaultFlags) {
        kind = 6;
        this.primary = primary;
        this.secondary = secondary;
        this.text = text;
        this.tertiary = tertiary;
        this.callback = callback;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    /**
     * Builds a kind 1 renderer for GameSessionDetailPage; its text parameter is the label passed
     * fifth to that page.
     */
    public ScreenContentRenderer(PlanetViewModel primary, Function0 callback, Function0 secondary, Function1 tertiary,
            String text, int changedFlags, int defaultFlags) {
        kind = 1;
        this.primary = primary;
        this.callback = callback;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.text = text;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    /**
     * Builds a kind 2 renderer; the parameter named text is the PlanetViewModel passed first to
     * ExperienceShopScreen.
     */
    public ScreenContentRenderer(PlanetViewModel text, Function0 callback, Function0 primary, Function1 secondary,
            Function1 tertiary, int changedFlags, int defaultFlags) {
        kind = 2;
        this.text = text;
        this.callback = callback;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    /**
     * Takes kind as given and stores every slot without type checks; any kind outside 0 to 5
     * reaches the default branch.
     */
    public ScreenContentRenderer(String label, Object primary, Object secondary, Object tertiary, Object callback,
            int changedFlags, int defaultFlags, int kind) {
        this.kind = kind;
        text = label;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.callback = callback;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }
}
