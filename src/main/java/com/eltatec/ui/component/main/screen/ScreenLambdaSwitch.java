/*
 * Stores the arguments for one of seven screen composables and replays that call when the Compose
 * runtime invokes it with a Composer, ignoring the second argument. The three Object fields are
 * slots whose types depend on $id: each constructor fills them in its own order, and invoke casts
 * them back per case. Ids 0, 2 and 4 come from dedicated constructors. Ids 1, 3, 5 and any other
 * value come from the six-argument constructor, which takes the id last.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.data.model.Square;
import com.dalbenex.eltatec.data.model.websocket.ContentTime;
import com.dalbenex.eltatec.data.model.websocket.GameDetail;
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager;
import com.dalbenex.eltatec.ui.component.main.screen.ComposerLocationSheetKt;

import java.util.List;
import java.util.Set;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

/** Recomposition callback shared by several screen composables, selected by {@code $id}. */
public final class ScreenLambdaSwitch implements Function2 {
    public final int $id;
    /**
     * secondaryArg holds the GameDetail for id 2, the List for ids 0 and 4, and the first callback
     * for the six-argument constructor.
     */
    public final Object secondaryArg;
    /**
     * primaryArg holds the String for ids 0 and 2 and the Set for id 4. For the six-argument
     * constructor it holds a ContentTime for id 1, a MediaPlayerManager for id 3, a Square for id
     * 5 and a String for any other id.
     */
    public final Object primaryArg;
    public final boolean flag;
    /**
     * lastArg holds the Function4 for id 0, the Modifier for id 2, the Function1 for id 4, and the
     * second callback for the six-argument constructor.
     */
    public final Object lastArg;
    public final int $$changed;

    public ScreenLambdaSwitch(GameDetail gameDetail, String str, boolean z, Modifier modifier, int i) {
        this.$id = 2;
        this.secondaryArg = gameDetail;
        this.primaryArg = str;
        this.flag = z;
        this.lastArg = modifier;
        this.$$changed = i;
    }

    /**
     * The id given here must not be 0, 2 or 4, because those cases expect secondaryArg to be a
     * List or GameDetail rather than the callback stored here. Example: id 3 reads primaryArg as a
     * MediaPlayerManager and both callbacks as Function0.
     */
    public ScreenLambdaSwitch(Object obj, boolean z, Function function, Function function2, int i, int i2) {
        this.$id = i2;
        this.primaryArg = obj;
        this.flag = z;
        this.secondaryArg = function;
        this.lastArg = function2;
        this.$$changed = i;
    }

    public ScreenLambdaSwitch(List list, boolean z, Set set, Function1 function1, int i) {
        this.$id = 4;
        this.secondaryArg = list;
        this.flag = z;
        this.primaryArg = set;
        this.lastArg = function1;
        this.$$changed = i;
    }

    public ScreenLambdaSwitch(boolean z, String str, List list, Function4 function4, int i) {
        this.$id = 0;
        this.flag = z;
        this.primaryArg = str;
        this.secondaryArg = list;
        this.lastArg = function4;
        this.$$changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.$id) {
            case 0:
                {
                    String str = (String) this.primaryArg;
                    List list = (List) this.secondaryArg;
                    Function4 function4 = (Function4) this.lastArg;
                    ComposerPublishingOptionsKt.PublicationSentence(this.flag, str, list, function4, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    ContentTime contentTime = (ContentTime) this.primaryArg;
                    Function1 function1 = (Function1) this.secondaryArg;
                    Function0 function0 = (Function0) this.lastArg;
                    // Cases 0 to 5 and the default call the composable directly, setting bit 0 of
                    // $$changed and passing it through updateChangedFlags.
                    ContentTimePickerSheetKt.ContentTimePickerSheet(contentTime, this.flag, function1, function0, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    GameDetail gameDetail = (GameDetail) this.secondaryArg;
                    String str = (String) this.primaryArg;
                    Modifier modifier = (Modifier) this.lastArg;
                    ExperiencePagesKt.SummaryReceiptCard(gameDetail, str, this.flag, modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    MediaPlayerManager mediaPlayerManager = (MediaPlayerManager) this.primaryArg;
                    MediaPlayerPanelKt.MediaPlayerPanel(mediaPlayerManager, this.flag, (Function0) this.secondaryArg, (Function0) this.lastArg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                    return Unit.INSTANCE;
                }
            case 4:
                // The list goes first and the set third, with the flag between them, so the slot
                // names do not follow argument order here.
                NearbySearchScreenKt.NearbyPeopleGrid((List) this.secondaryArg, this.flag, (Set) this.primaryArg, (Function1) this.lastArg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                return Unit.INSTANCE;
            case 5:
                PlanetMapScreenKt.SquareMapPostBubble((Square) this.primaryArg, this.flag, (Function0) this.secondaryArg, (Function0) this.lastArg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                return Unit.INSTANCE;
            // Reached by any id outside 0 to 5, which only the six-argument constructor can
            // produce. lastArg must then be a Function2 rather than the Function0 that cases 3 and
            // 5 expect.
            default:
                ComposerLocationSheetKt.ComposerLocationSheet((String) this.primaryArg, this.flag, (Function0) this.secondaryArg, (Function2) this.lastArg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                return Unit.INSTANCE;
        }
    }
}
