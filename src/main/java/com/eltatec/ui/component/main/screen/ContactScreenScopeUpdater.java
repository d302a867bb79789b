/*
 * Re-invokes one of six composables with a stored argument when Compose calls it with a Composer,
 * the shape of a recompose-scope update block. The kind field picks the composable, value is cast
 * to that composable's parameter type, and flags is the changed-flags word the original call
 * received. Each instance serves one composable, since kind is fixed at construction.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.data.model.User;
import com.dalbenex.eltatec.data.model.websocket.GameDetail;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ContactScreenScopeUpdater implements Function2 {
    public final int kind;
    /**
     * Holds a User, GameDetail, PlanetViewModel, List, Function2 or WikiEditorDraft according to
     * kind; a value of the wrong type for its kind fails with ClassCastException at the cast in
     * invoke.
     */
    public final Object value;
    public final int flags;

    public ContactScreenScopeUpdater(Object obj, int i, int i2) {
        this.kind = i2;
        this.value = obj;
        this.flags = i;
    }

    @Override
    public final Object invoke(Object content, Object extraFlags) {
        Composer composer = (Composer) content;
        switch (kind) {
            case 0:
                {
                    int intValue = ((Integer) extraFlags).intValue();
                    // All kinds re-send flags with bit 1 set.
                    ContactScreenKt.ContactScreen((User) this.value, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                    return Unit.INSTANCE;
                }
            case 1:
                ExperiencePagesKt.StaticAdventureSummaryPage((GameDetail) this.value, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
            case 2:
                ExperienceShopKt.ExperiencePayLaunchEffect((PlanetViewModel) this.value, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
            case 3:
                InfluenceChartKt.InfluenceChart((List) this.value, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
            case 4:
                SquareScreenKt.SquarePageSlots((Function2) this.value, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
            // Any kind outside 0 to 4 lands here, so WikiEditorForm is the fallback for every
            // unlisted kind.
            default:
                WikiParagraphEditorKt.WikiEditorForm((WikiEditorDraft) this.value, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
        }
    }
}
