/*
 * Replays one of two composables, chosen by mode. The first constructor serves modes 0 and 1,
 * which both call ExperienceDetailPrimaryAction with the view model, ownership flag, two
 * callbacks, catalog detail and accent. The second constructor fixes mode 2 and calls
 * HdrSubcomposeAsyncImage. Both shapes share the Object fields, so each cast in invoke only holds
 * for the constructor that built the instance.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.ContentScale;

import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail;
import com.dalbenex.eltatec.ui.component.common.HdrImagesKt;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ExperienceDetailLambda2 implements Function2 {
    /**
     * Set by callers of the first constructor, which only suits 0 and 1: any other value reaches
     * the default branch, whose casts expect the second constructor's types.
     */
    public final int mode;
    public final Object model;
    public final boolean flag;
    public final Object onClick;
    public final Object onSecondary;
    public final Object detail;
    public final String title;
    public final int changedBits;
    public final int extraFlags;

    public ExperienceDetailLambda2(PlanetViewModel planetViewModel, boolean ownedByMe, Function1 onOpenExperiencePlayer, Function1 onOpenMapForGame, GameCatalogDetail detail, String accent, int changedBits, int extraFlags, int mode) {
        this.mode = mode;
        this.model = planetViewModel;
        this.flag = ownedByMe;
        this.onClick = onOpenExperiencePlayer;
        this.onSecondary = onOpenMapForGame;
        this.detail = detail;
        this.title = accent;
        this.changedBits = changedBits;
        this.extraFlags = extraFlags;
    }

    /**
     * In this shape, model holds the image, onClick the modifier, onSecondary the content scale,
     * flag alsoClear and detail the content lambda.
     */
    public ExperienceDetailLambda2(Object image, String accent, Modifier modifier, ContentScale contentScale, boolean alsoClear, Function3 content, int changedBits, int extraFlags) {
        this.mode = 2;
        this.model = image;
        this.title = accent;
        this.onClick = modifier;
        this.onSecondary = contentScale;
        this.flag = alsoClear;
        this.detail = content;
        this.changedBits = changedBits;
        this.extraFlags = extraFlags;
    }

    /**
     * Every branch passes extraFlags on unchanged, while changedBits gain the force bit.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        switch (mode) {
            case 0: {
                ExperienceShopKt.ExperienceDetailPrimaryAction((PlanetViewModel) this.model, this.flag, (Function1) this.onClick, (Function1) this.onSecondary, (GameCatalogDetail) this.detail, this.title, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), this.extraFlags);
                return Unit.INSTANCE;
            }
            case 1: {
                ExperienceShopKt.ExperienceDetailPrimaryAction((PlanetViewModel) this.model, this.flag, (Function1) this.onClick, (Function1) this.onSecondary, (GameCatalogDetail) this.detail, this.title, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), this.extraFlags);
                return Unit.INSTANCE;
            }
            default: {
                HdrImagesKt.HdrSubcomposeAsyncImage(this.model, this.title, (Modifier) this.onClick, (ContentScale) this.onSecondary, this.flag, (Function3) this.detail, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), this.extraFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
