/*
 * Zero-argument callback that passes a fixed option to onSelect, chosen by kind. Kinds 0 and 1
 * send strings and the rest send ints, so onSelect must accept whichever type its kind sends.
 */
package com.eltatec.ui.component.main.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OptionSelectAction implements Function0 {
    public final int kind;
    public final kotlin.jvm.functions.Function1 onSelect;

    public OptionSelectAction(kotlin.jvm.functions.Function1 function1, int i) {
        this.kind = i;
        this.onSelect = function1;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.onSelect.invoke("wechat");
                return Unit.INSTANCE;
            case 1:
                this.onSelect.invoke("alipay");
                return Unit.INSTANCE;
            // Kinds 2 and 3 send the same value, 4.
            case 2:
                this.onSelect.invoke(4);
                return Unit.INSTANCE;
            case 3:
                this.onSelect.invoke(4);
                return Unit.INSTANCE;
            case 4:
                this.onSelect.invoke(0);
                return Unit.INSTANCE;
            // Any kind outside 0 to 4, negatives included, sends 5.
            default:
                this.onSelect.invoke(5);
                return Unit.INSTANCE;
        }
    }
}
