/*
 * Restart lambda shared by two unrelated composables, PublicationChoices and
 * DynamicLayoutPlaybackProvider. Each constructor fixes the variant. The Object-typed target and
 * data fields and the Function-typed callback field hold different types per variant, so invoke
 * casts them back according to the variant. A variant paired with the other constructor's field
 * types would fail those casts.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.State;

import com.dalbenex.eltatec.utils.DynamicLayoutUtilsKt;

import java.util.List;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PublishingOptionsLambda implements Function2 {

    /* 0: publication choices, 1: dynamic layout playback provider. */
    public final int variant;

    public final int index;

    public final int flags;

    /**
     * Holds a PublicationMenuScope for variant 0 and a String for variant 1.
     */
    public final Object target;

    public final Function1 onChange;

    public final boolean enabled;

    /**
     * Holds a List of choices for variant 0 and a State for variant 1.
     */
    public final Object data;

    /**
     * Holds a Function1 for variant 0 and a Function2 for variant 1.
     */
    public final Function callback;

    public final int changed;

    public PublishingOptionsLambda(PublicationMenuScope publicationMenuScope, boolean enabled, List list, int index, Function1 onChange, Function1 function1, int flags, int changed) {
        this.variant = 0;
        this.target = publicationMenuScope;
        this.enabled = enabled;
        this.data = list;
        this.index = index;
        this.onChange = onChange;
        this.callback = function1;
        this.flags = flags;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                PublicationMenuScope publicationMenuScope = (PublicationMenuScope) this.target;
                List list = (List) this.data;
                Function1 function1 = (Function1) this.callback;
                Composer composer = (Composer) obj;
                ((Integer) obj2).getClass();
                // flags and changed go through unmodified as the last two ints; neither branch
                // applies updateChangedFlags or sets bit 0.
                ComposerPublishingOptionsKt.PublicationChoices(publicationMenuScope, this.enabled, list, this.index, this.onChange, function1, composer, this.flags, this.changed);
                return kotlin.Unit.INSTANCE;
            default:
                String str = (String) this.target;
                State state = (State) this.data;
                Function2 function2 = (Function2) this.callback;
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).getClass();
                // Here index and flags lead the argument list instead of trailing it, and changed
                // is the only int after the Composer.
                DynamicLayoutUtilsKt.DynamicLayoutPlaybackProvider(this.index, this.flags, str, this.onChange, this.enabled, state, function2, composer2, this.changed);
                return kotlin.Unit.INSTANCE;
        }
    }

    public PublishingOptionsLambda(int index, int flags, String str, Function1 onChange, boolean enabled, State state, Function2 function2, int changed) {
        this.variant = 1;
        this.index = index;
        this.flags = flags;
        this.target = str;
        this.onChange = onChange;
        this.enabled = enabled;
        this.data = state;
        this.callback = function2;
        this.changed = changed;
    }

}
