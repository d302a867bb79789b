/*
 * A callback that writes a fixed value into the captured MutableState, with the value chosen by
 * $$id. TRUE is written for ids 0, 5, 6, 9, 15, 18, 20, 26 and any unlisted id. FALSE is written
 * for ids 1, 2, 4, 7, 8, 11, 16, 17, 19, 21 and 24. Ids 3 and 10 flip the current value, ids 12,
 * 13, 14, 25, 27 and 28 write null, and ids 22 and 23 write a zero Offset.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.geometry.Offset;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StateValueSetter implements Function0 {
   public final int $$id;
   public final MutableState $state;

   public StateValueSetter(MutableState mutableState, int i) {
        this.$$id = i;
        this.$state = mutableState;
   }

    @Override
    public final Object invoke() {
        // The id picks the value to write, so the state's type must match that id: Boolean ids
        // need Boolean state, null ids need a nullable state and the Offset ids need Offset state.
        int i = this.$$id;
        final MutableState mutableState = this.$state;
        switch (i) {
            case 0:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 1:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 2:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 3:
                // Flipping reads the current value as a Boolean and unboxes it, so the state must
                // already hold TRUE or FALSE. A null or non-Boolean value throws here. For
                // example, TRUE becomes FALSE.
                mutableState.setValue(Boolean.valueOf(!((Boolean) mutableState.getValue()).booleanValue()));
                return Unit.INSTANCE;
            case 4:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 5:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 6:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 7:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 8:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 9:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 10:
                // This id flips in the same way and has the same requirement for a non-null
                // Boolean.
                mutableState.setValue(Boolean.valueOf(!((Boolean) mutableState.getValue()).booleanValue()));
                return Unit.INSTANCE;
            case 11:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 12:
                // Writing null clears the state, so whatever reads it next must treat null as a
                // valid value.
                mutableState.setValue(null);
                return Unit.INSTANCE;
            case 13:
                mutableState.setValue(null);
                return Unit.INSTANCE;
            case 14:
                mutableState.setValue(null);
                return Unit.INSTANCE;
            case 15:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 16:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 17:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 18:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 19:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 20:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 21:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 22:
                // The zero AnimationVector2D is turned back into a value through Offset's vector
                // converter, which gives an Offset with x and y both 0, the same as Offset.Zero.
                mutableState.setValue(androidx.compose.animation.core.VectorConvertersKt.getVectorConverter(Offset.Companion).getConvertFromVector().invoke(new androidx.compose.animation.core.AnimationVector2D(0f, 0f)));
                return Unit.INSTANCE;
            case 23:
                // This id performs the same zero-Offset reset as id 22.
                mutableState.setValue(androidx.compose.animation.core.VectorConvertersKt.getVectorConverter(Offset.Companion).getConvertFromVector().invoke(new androidx.compose.animation.core.AnimationVector2D(0f, 0f)));
                return Unit.INSTANCE;
        case 24:
            mutableState.setValue(Boolean.FALSE);
            return Unit.INSTANCE;
        case 25:
            // This id is one more null reset, like ids 12 to 14.
            mutableState.setValue(null);
            return Unit.INSTANCE;
        case 26:
            mutableState.setValue(Boolean.TRUE);
            return Unit.INSTANCE;
        case 27:
            mutableState.setValue(null);
            return Unit.INSTANCE;
        case 28:
            mutableState.setValue(null);
            return Unit.INSTANCE;
        default:
            Set<String> mapSize6 = SettingScreenKt.userAgreementCommands;
            // Any id outside 0 to 28, including a negative one, ends here and writes TRUE.
            mutableState.setValue(Boolean.TRUE);
            return Unit.INSTANCE;
        }
    }
}
