/*
 * Restart callback that redraws FindPeopleScreenKt.DiscoveredPersonActions for one discovered
 * user. It keeps every argument from the first call, including the User, an action callback and
 * the MainViewModel. invoke replays them in the same order, with changedFlags re-marked through
 * updateChangedFlags and defaultFlags passed unchanged.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.data.model.User;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DiscoveredPersonActionsComposable implements Function2 {
    public final String name;
    public final String discSub;
    public final String imageUrl;
    public final int discovery;
    public final User person;
    public final Function0 onAction;
    public final MainViewModel mainViewModel;
    public final boolean flag;
    /**
     * ORed with 1 in invoke before updateChangedFlags, so the replayed call always carries bit 0
     * set.
     */
    public final int changedFlags;
    /**
     * Passed as the last argument without change.
     */
    public final int defaultFlags;

    public DiscoveredPersonActionsComposable(String name, String discSub, String imageUrl, int discovery, User person, Function0 onAction, MainViewModel mainViewModel, boolean z, int i, int i2) {
        this.name = name;
        this.discSub = discSub;
        this.imageUrl = imageUrl;
        this.discovery = discovery;
        this.person = person;
        this.onAction = onAction;
        this.mainViewModel = mainViewModel;
        this.flag = z;
        this.changedFlags = i;
        this.defaultFlags = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The Integer argument is only unboxed, and its value is otherwise ignored. A null throws
        // NullPointerException before the redraw.
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        String name = this.name;
        FindPeopleScreenKt.DiscoveredPersonActions(name, this.discSub, this.imageUrl, this.discovery, this.person, this.onAction, this.mainViewModel, this.flag, composer, updateChangedFlags, this.defaultFlags);
        return Unit.INSTANCE;
    }
}
