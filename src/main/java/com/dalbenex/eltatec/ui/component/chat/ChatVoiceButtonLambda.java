/*
 * Restarts either the chat voice record button or an Fc bento group box from a (Composer, Int)
 * call. The nine-argument constructor takes mode from its caller and stores the button's list,
 * gradient style, view model and two one-argument callbacks. The second constructor fixes mode 2
 * and stores the group box arguments in the same slots. invoke sends modes 0 and 1 to the same
 * record-button call and any other mode to the group box. The first constructor therefore must get
 * 0 or 1, or its fields are cast to group-box types and throw.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.ui.component.common.FcBentoGroupBoxKt;
import com.dalbenex.eltatec.ui.component.theme.FcShadowToken;

import java.util.List;
import java.util.Set;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ChatVoiceButtonLambda implements Function2 {
    public final int mode;
    /**
     * In the group-box mode items holds a Function2, style a Set and model a shadow token; in the
     * button modes they hold the list, gradient style and view model.
     */
    public final Object items;
    public final Object style;
    public final Object model;
    /**
     * Typed as kotlin.Function because the button modes store Function1 handlers here while the
     * group box stores a Function0 and a Function3.
     */
    public final Function onEvent;
    public final Function onCancel;
    public final Modifier modifier;
    public final int changedFlags;
    public final int extraFlags;

    /**
     * Button constructor; mode must be 0 or 1 for invoke to cast these fields correctly.
     */
    public ChatVoiceButtonLambda(List list, ChatGradientStyle chatGradientStyle, ChatViewModel chatViewModel, Function1 function1, Function1 function12, Modifier modifier, int changedFlags, int extraFlags, int mode) {
        this.mode = mode;
        this.items = list;
        this.style = chatGradientStyle;
        this.model = chatViewModel;
        this.onEvent = function1;
        this.onCancel = function12;
        this.modifier = modifier;
        this.changedFlags = changedFlags;
        this.extraFlags = extraFlags;
    }

    /**
     * Group-box constructor; the content lambda is kept in items and the set in style.
     */
    public ChatVoiceButtonLambda(Function2 function2, Modifier modifier, Set set, FcShadowToken fcShadowToken, Function0 function0, Function3 function3, int changedFlags, int extraFlags) {
        this.mode = 2;
        this.items = function2;
        this.modifier = modifier;
        this.style = set;
        this.model = fcShadowToken;
        this.onEvent = function0;
        this.onCancel = function3;
        this.changedFlags = changedFlags;
        this.extraFlags = extraFlags;
    }

    private final Unit invoke(Composer _composer, int _changed) {
        switch (this.mode) {
            default: {
                Function2 function2 = (Function2) this.items;
                Set set = (Set) this.style;
                FcShadowToken fcShadowToken = (FcShadowToken) this.model;
                Function0 function0 = (Function0) this.onEvent;
                Function3 function3 = (Function3) this.onCancel;
                // Every branch sets the low bit of the saved flags before updateChangedFlags; the
                // incoming _changed is not read.
                int i2 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);

                // modifier and extraFlags come straight from the fields and are passed unchanged.
                FcBentoGroupBoxKt.FcBentoGroupBox(function2, modifier, set, fcShadowToken, function0, function3, _composer, i2, extraFlags);
                return Unit.INSTANCE;
            }
            case 1: {
                List list = (List) this.items;
                ChatGradientStyle chatGradientStyle = (ChatGradientStyle) style;
                ChatViewModel chatViewModel = (ChatViewModel) model;
                Function1 function1 = (Function1) onEvent;
                Function1 function12 = (Function1) onCancel;
                int i2 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);

                ChatVoiceRecordButtonKt.ChatVoiceRecordButton(list, chatGradientStyle, chatViewModel, function1, function12, modifier, _composer, i2, extraFlags);
                return Unit.INSTANCE;
            }
            case 0: {
                List list = (List) this.items;
                ChatGradientStyle chatGradientStyle = (ChatGradientStyle) style;
                ChatViewModel chatViewModel = (ChatViewModel) model;
                Function1 function1 = (Function1) onEvent;
                Function1 function12 = (Function1) onCancel;
                int i2 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);

                ChatVoiceRecordButtonKt.ChatVoiceRecordButton(list, chatGradientStyle, chatViewModel, function1, function12, modifier, _composer, i2, extraFlags);
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public final Object invoke(Object _composer, Object _changed) {
        // Unboxes the changed argument through Number before calling the typed overload.
        return this.invoke((Composer) _composer, ((Number) _changed).intValue());
    }
}
