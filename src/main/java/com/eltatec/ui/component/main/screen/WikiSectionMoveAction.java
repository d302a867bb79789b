/*
 * Builds a no-argument action that shifts one wiki section by a single place. It computes the new
 * order with WikiSectionOrder.moved on the captured list and passes it to onReordered.
 */
package com.eltatec.ui.component.main.screen;

/**
 * Modes 0 and 2 move the section at index up one place, and modes 1 and 3 move it down one. Modes
 * 0 and 1 always publish WikiSectionOrder.moved, while 2 and 3 skip a move onto the same index. Every
 * mode returns TRUE, and any mode above 2 behaves like 3.
 */
public final class WikiSectionMoveAction implements kotlin.jvm.functions.Function0 {
    public final java.util.List sections;
    public final kotlin.jvm.functions.Function1 onReordered;
    /**
     * The position of the section to move; no bounds check happens here, so index 0 with mode 0
     * asks moved for position -1.
     */
    public final int index;
    public final int mode;
    /**
     * Takes index, sections, onReordered and mode; the second constructor is the same except that
     * onReordered comes before sections.
     */
    public WikiSectionMoveAction(int index, java.util.List sections, kotlin.jvm.functions.Function1 onReordered, int mode) {
        super();
        this.mode = mode;
        this.index = index;
        this.sections = sections;
        this.onReordered = onReordered;
    }
    
    @java.lang.Override()
    public final java.lang.Object invoke() {
        switch (this.mode) {
            case 0: {
                // With index 3, modes 0 and 2 call moved(sections, 3, 2), and modes 1 and 3 call
                // moved(sections, 3, 4).
                int index = this.index;
                int to = index - 1;
                int from = index;
                java.util.List sections = this.sections;
                kotlin.jvm.functions.Function1 onReordered = this.onReordered;
                (onReordered).invoke(com.dalbenex.eltatec.data.model.WikiSectionOrder.INSTANCE.moved(sections, from, to));
                return java.lang.Boolean.TRUE;
            }
            case 1: {
                int index2 = this.index;
                int to2 = index2 + 1;
                int from2 = index2;
                java.util.List sections2 = this.sections;
                kotlin.jvm.functions.Function1 onReordered2 = this.onReordered;
                (onReordered2).invoke(com.dalbenex.eltatec.data.model.WikiSectionOrder.INSTANCE.moved(sections2, from2, to2));
                return java.lang.Boolean.TRUE;
            }
            case 2: {
                int index3 = this.index;
                int to3 = index3 - 1;
                if (index3 != to3) {
                    (this.onReordered).invoke(com.dalbenex.eltatec.data.model.WikiSectionOrder.INSTANCE.moved(this.sections, index3, to3));
                }
                return java.lang.Boolean.TRUE;
            }
            // Negative modes also land here, along with 3 and above.
            default: {
                int index4 = this.index;
                int to4 = index4 + 1;
                if (index4 != to4) {
                    (this.onReordered).invoke(com.dalbenex.eltatec.data.model.WikiSectionOrder.INSTANCE.moved(this.sections, index4, to4));
                }
                return java.lang.Boolean.TRUE;
            }
        }
    }
    
    /**
     * Sets the same fields as the first constructor; only the order of onReordered and sections is
     * swapped.
     */
    public WikiSectionMoveAction(int index, kotlin.jvm.functions.Function1 onReordered, java.util.List sections, int mode) {
        super();
        this.mode = mode;
        this.index = index;
        this.onReordered = onReordered;
        this.sections = sections;
    }
}
