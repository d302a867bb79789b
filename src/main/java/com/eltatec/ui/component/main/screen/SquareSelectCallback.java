/*
 * When invoked, forwards the square content of a grid response to a selection callback. Variant 0
 * passes the whole content object and every other variant passes only its id, so onSelect must
 * accept the type its variant sends.
 */
package com.eltatec.ui.component.main.screen;

import com.dalbenex.eltatec.data.model.websocket.GridContentResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KProperty;

public final class SquareSelectCallback implements Function0 {
    public final int variant;
    public final Function1 onSelect;
    public final GridContentResponse response;

    public SquareSelectCallback(Function1 onSelect, GridContentResponse response, int variant) {
        this.variant = variant;
        this.onSelect = onSelect;
        this.response = response;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                this.onSelect.invoke(this.response.getSquareContent());
                return Unit.INSTANCE;
            case 1:
                this.onSelect.invoke(this.response.getSquareContent().getId());
                return Unit.INSTANCE;
            default:
                this.onSelect.invoke(this.response.getSquareContent().getId());
                return Unit.INSTANCE;
        }
    }
}
