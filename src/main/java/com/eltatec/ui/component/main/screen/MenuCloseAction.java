/*
 * Closes the publication menu through its scope. Then, only when $designSelected is true, it
 * reports $value to $onSelected as a boxed Integer.
 */
package com.eltatec.ui.component.main.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;

public final class MenuCloseAction implements Function0 {
    public final PublicationMenuScope $menuScope;
    public final boolean $designSelected;
    public final Function1<Integer, Unit> $onSelected;
    public final int $value;

    public MenuCloseAction(PublicationMenuScope publicationMenuScope, boolean z, Function1 function1, int i) {
        this.$menuScope = publicationMenuScope;
        this.$designSelected = z;
        this.$onSelected = function1;
        this.$value = i;
    }

    @Override
    public final Object invoke() {
        // Close runs first and unconditionally, so the menu shuts even when no selection is
        // reported.
        this.$menuScope.getClose().invoke();
        if (this.$designSelected) {
            this.$onSelected.invoke(Integer.valueOf(this.$value));
        }
        return Unit.INSTANCE;
    }
}
