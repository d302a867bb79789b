/*
 * Replays a DetailPrimaryAction call from its stored arguments each time it is invoked with a
 * Composer and an Integer.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Composable lambda delegating to DetailPrimaryAction. The primary, secondary and tertiary
 * callbacks must stay in that order.
 */
public final class ExperiencePrimaryLambda implements Function2 {

    public final ExperiencePrimaryPhase phase;

    public final GameCatalogDetail detail;

    public final boolean enabled;

    public final String label;

    public final boolean loading;

    public final Function0 onPrimary;

    public final Function0 onSecondary;

    public final Function0 onTertiary;

    /**
     * Changed mask as captured; invoke ORs in bit 0 before passing it on, so 2 is sent as
     * updateChangedFlags(3).
     */
    public final int changed;

    public ExperiencePrimaryLambda(ExperiencePrimaryPhase experiencePrimaryPhase, GameCatalogDetail gameCatalogDetail, boolean z, String str, boolean z2, Function0 function0, Function0 function02, Function0 function03, int changed) {
        this.phase = experiencePrimaryPhase;
        this.detail = gameCatalogDetail;
        this.enabled = z;
        this.label = str;
        this.loading = z2;
        this.onPrimary = function0;
        this.onSecondary = function02;
        this.onTertiary = function03;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // A first argument that is not a Composer, or a second that is not an Integer, fails these
        // casts with ClassCastException. The Integer's value is otherwise ignored.
        Composer composer = (Composer) obj;
        ((Integer) obj2).getClass();
        // changed is passed with the | 1 and updateChangedFlags used for
        // ExperienceDetailScreen, and the callee's result is returned.
        ExperienceShopKt.DetailPrimaryAction(this.phase, this.detail, this.enabled, this.label, this.loading, this.onPrimary, this.onSecondary, this.onTertiary, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
        // The lambda hands back Unit no matter what it delegated to.
        return kotlin.Unit.INSTANCE;
    }
}
