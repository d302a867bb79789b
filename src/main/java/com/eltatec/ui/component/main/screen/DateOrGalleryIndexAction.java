/*
 * Two unrelated click actions share this class, each bound to its own constructor. Kind 0 records
 * a picked index in a year-selection state, and for index 0 it also resets a year offset based on
 * the current date. Kind 1 advances a gallery index that DynamicLayoutRenderContext stores per
 * path.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableIntState;

import com.dalbenex.eltatec.utils.DynamicLayoutRenderContext;

import java.time.LocalDate;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DateOrGalleryIndexAction implements Function0 {
    // Selects which action invoke() runs.
    public final int kind;
    /**
     * The picked index for kind 0, or the current gallery position for kind 1.
     */
    public final int index;
    public final Object first;
    public final Object second;
    public final Object third;

    public DateOrGalleryIndexAction(int i, LocalDate currentDate, MutableIntState selectedYear, MutableIntState selectedYearOffset) {
        this.kind = 0;
        this.index = i;
        this.first = currentDate;
        this.second = selectedYear;
        this.third = selectedYearOffset;
    }

    public DateOrGalleryIndexAction(DynamicLayoutRenderContext renderContext, List path, int i, List carouselIds) {
        this.kind = 1;
        this.first = renderContext;
        this.second = path;
        this.index = i;
        this.third = carouselIds;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                LocalDate currentDate = (LocalDate) this.first;
                MutableIntState selectedYear = (MutableIntState) this.second;
                MutableIntState selectedYearOffset = (MutableIntState) this.third;
                int i = this.index;
                selectedYear.setIntValue(i);
                // Only index 0 changes the offset. Any other index leaves it as it was.
                if (i == 0) {
                    int year = currentDate.getYear() - 9;
                    // Clamped to at least 1. A current year of 30 gives 21, while a year of 4
                    // gives -5 and is stored as 1.
                    int minYear = year < 1 ? 1 : year;
                    selectedYearOffset.setIntValue(minYear);
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            default:
                DynamicLayoutRenderContext dynamicLayoutRenderContext = (DynamicLayoutRenderContext) this.first;
                List list = (List) this.second;
                // An empty list makes the modulo below throw ArithmeticException. With 3 ids,
                // index 2 wraps to 0 and index 0 gives 1.
                List carouselIds = (List) this.third;
                // Advances to the next gallery entry, wrapping around at the end.
                int size = (this.index + 1) % carouselIds.size();
                // The path list is the map key, so each gallery keeps its own position.
                dynamicLayoutRenderContext.getGalleryIndices().put(list, Integer.valueOf(size));
                return Unit.INSTANCE;
        }
    }
}
