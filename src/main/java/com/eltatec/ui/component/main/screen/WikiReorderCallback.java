/*
 * Takes a from and a to index for a section move and clears the busy flag by passing false to
 * onBusyChanged. It then publishes the list that WikiSectionOrder.moved returns through
 * onReordered.
 */
package com.eltatec.ui.component.main.screen;

public final class WikiReorderCallback implements kotlin.jvm.functions.Function2 {
    public final kotlin.jvm.functions.Function1 onBusyChanged;
    /**
     * moved always works on this list, the one captured at construction.
     */
    public final java.util.List sections;
    public final kotlin.jvm.functions.Function1 onReordered;
    public final int mode;
    /**
     * Mode 0 constructor, which publishes even when from equals to.
     */
    public WikiReorderCallback(kotlin.jvm.functions.Function1 onBusyChanged, java.util.List sections, kotlin.jvm.functions.Function1 onReordered) {
        super();
        this.mode = 0;
        this.onBusyChanged = onBusyChanged;
        this.sections = sections;
        this.onReordered = onReordered;
    }
    
    /**
     * Both modes call onBusyChanged(false) before onReordered, so listeners see the busy state
     * cleared before the new order arrives. Mode 0 passes from and to as given; for example, (2,
     * 0) publishes moved(sections, 2, 0).
     */
    @java.lang.Override()
    public final java.lang.Object invoke(java.lang.Object fromArg, java.lang.Object toArg) {
        switch (this.mode) {
            case 0: {
                kotlin.jvm.functions.Function1 f = this.onBusyChanged;
                int from = ((java.lang.Number)fromArg).intValue();
                int to = ((java.lang.Number)toArg).intValue();
                java.lang.Boolean b = java.lang.Boolean.FALSE;
                f.invoke(b);
                (this.onReordered).invoke(com.dalbenex.eltatec.data.model.WikiSectionOrder.INSTANCE.moved(this.sections, from, to));
                return kotlin.Unit.INSTANCE;
            }
            default: {
                kotlin.jvm.functions.Function1 f3 = this.onBusyChanged;
                java.lang.Boolean b2 = java.lang.Boolean.FALSE;
                int from = ((java.lang.Number)fromArg).intValue();
                int to = ((java.lang.Number)toArg).intValue();
                f3.invoke(b2);
                // A drop on the same index skips onReordered, so no new order is published. Mode 0
                // always publishes the moved order.
                if (from != to) {
                    this.onReordered.invoke(com.dalbenex.eltatec.data.model.WikiSectionOrder.INSTANCE.moved(this.sections, from, to));
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
    
    /**
     * Mode 1 constructor; onReordered comes before sections here, the reverse of the mode 0
     * constructor.
     */
    public WikiReorderCallback(kotlin.jvm.functions.Function1 onBusyChanged, kotlin.jvm.functions.Function1 onReordered, java.util.List sections) {
        super();
        this.mode = 1;
        this.onBusyChanged = onBusyChanged;
        this.onReordered = onReordered;
        this.sections = sections;
    }
}
