/*
 * Holds the arguments of one call to either ActivityPanelTopControl_hGBTI10 or
 * PublicInformationCard_PBTpf3Q, and repeats that call when invoked with a Composer and a boxed
 * Integer. Each constructor fixes index. invoke then casts the loosely typed slots value0, value1
 * and value3 according to that index, so a slot's type depends on which constructor built the
 * object. changedBits gets bit 0 set and goes through RecomposeScopeImplKt.updateChangedFlags,
 * while defaultBits is passed on unchanged.
 */
package com.dalbenex.eltatec.ui.component.common;

import android.graphics.Bitmap;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.dalbenex.eltatec.ui.component.main.UserProfileState;
import com.eltatec.ui.component.main.screen.SettingScreenKt;

import java.util.Set;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Calls {@code ActivityPanelTopControl} (index 0) or {@code PublicInformationCard} (index 1)
 * again with the captured arguments.
 */
public final class ActivityPanelDispatcher implements Function2 {
    /**
     * Set to 0 by the ImageVector constructor and to 1 by the UserProfileState constructor; invoke
     * treats any value other than 0 as the second case.
     */
    public final int index;
    public final float value;
    public final Object value0;
    public final Object value1;
    public final boolean value2;
    /**
     * Holds a Function0 for index 0 and a Function2 for index 1.
     */
    public final Function value3;
    public final int changedBits;
    public final int defaultBits;

    public ActivityPanelDispatcher(
            final ImageVector icon,
            final String label,
            final boolean flag,
            final float size,
            final Function0 onClick,
            final int changedBits,
            final int defaultBits
    ) {
        this.index = 0;
        this.value0 = icon;
        this.value1 = label;
        this.value2 = flag;
        this.value = size;
        this.value3 = onClick;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    public ActivityPanelDispatcher(
            final float size,
            final UserProfileState state,
            final Bitmap bitmap,
            final boolean flag,
            final Function2 function2,
            final int changedBits,
            final int defaultBits
    ) {
        this.index = 1;
        this.value = size;
        this.value0 = state;
        this.value1 = bitmap;
        this.value2 = flag;
        this.value3 = function2;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        if (this.index == 0) {
            ImageVector icon = (ImageVector) this.value0;
            String label = (String) this.value1;
            Function0 onClick = (Function0) this.value3;
            Composer composer = (Composer) p1;
            ((Integer) p2).intValue();
            // The boxed Integer is only unboxed and its value dropped. The call forwards
            // changedBits with bit 0 set, so changedBits 6 becomes 7 before updateChangedFlags,
            // and passes defaultBits as captured.
            ActivityPanelTopControlKt.ActivityPanelTopControl_hGBTI10(icon, label, this.value2, this.value, onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
            return Unit.INSTANCE;
        }
        // Index 1 path: value0 must be a UserProfileState and value1 a Bitmap, as the second
        // constructor stores them, or these casts throw ClassCastException.
        UserProfileState state = (UserProfileState) this.value0;
        Bitmap bitmap = (Bitmap) this.value1;
        Function2 function2 = (Function2) this.value3;
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        SettingScreenKt.PublicInformationCard_PBTpf3Q(this.value, state, bitmap, this.value2, function2, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
        return Unit.INSTANCE;
    }
}
