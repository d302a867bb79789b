/*
 * Small actions over Compose list state, chosen by kind. Kind 0 reads a LazyListState's layout and
 * returns a Float score for how centred one item is; kind 1 removes an Integer from a
 * SnapshotStateList; kind 2 toggles a MutableIntState selection. The target field holds the state
 * object each kind casts to, and index is the item index or value it works on.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.foundation.lazy.LazyListItemInfo;
import androidx.compose.foundation.lazy.LazyListLayoutInfo;
import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.snapshots.SnapshotStateList;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ListStateAction implements Function0 {
    public final int kind;
    public final int index;
    public final Object target;

    /**
     * This constructor always yields kind 2, the selection toggle.
     */
    public ListStateAction(MutableIntState mutableIntState, int i) {
        this.kind = 2;
        this.index = i;
        this.target = mutableIntState;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    // How close the item at index is to the viewport centre, from 0 to 1.
                    LazyListItemInfo lazyListItemInfo;
                    LazyListLayoutInfo layoutInfo = ((LazyListState) this.target).getLayoutInfo();
                    Iterator it = layoutInfo.getVisibleItemsInfo().iterator();
                    while (true) {
                        // Only visible items are searched; an index scrolled out of view ends the
                        // loop with null.
                        if (!it.hasNext()) {
                            lazyListItemInfo = null;
                            break;
                        } else {
                            lazyListItemInfo = (LazyListItemInfo) it.next();
                            if (lazyListItemInfo.getIndex() == this.index) {
                                break;
                            }
                        }
                    }
                    LazyListItemInfo lazyListItemInfo2 = lazyListItemInfo;
                    if (lazyListItemInfo2 == null) {
                        return Float.valueOf(0.0f);
                    }
                    // Kind 0 compares the item's centre with the viewport centre. Example: viewport
                    // start 0, end 400, so its centre is 200. An item at offset 150 with size 200 has its
                    // centre at 250, giving 1 - 50/200 = 0.75.
                    float offset = lazyListItemInfo2.getOffset() + (lazyListItemInfo2.getSize() / 2.0f);
                    float viewportStartOffset = layoutInfo.getViewportStartOffset() + ((layoutInfo.getViewportEndOffset() - layoutInfo.getViewportStartOffset()) / 2.0f);
                    float size = lazyListItemInfo2.getSize();
                    // A zero-size item scores 0 to avoid dividing by zero, and an item whose
                    // centre lies a full item size or more from the viewport centre is clamped to
                    // 0; for example a 200 px item 250 px off centre gives 1 - 1.25, clamped to 0.
                    return Float.valueOf(size <= 0.0f ? 0.0f : Math.max(0.0f, 1.0f - (Math.abs(offset - viewportStartOffset) / size)));
                }
            case 1:
                {
                    SnapshotStateList list = (SnapshotStateList) this.target;
                    // The index is boxed, so this is remove(Object): it drops the first element
                    // equal to that value, not the element at that position, and leaves the list
                    // unchanged if the value is absent.
                    list.remove(Integer.valueOf(this.index));
                    return Unit.INSTANCE;
                }
            default:
                {
                    MutableIntState selected = (MutableIntState) this.target;
                    // Tapping the selected index clears it to -1, tapping any other index selects
                    // it; with selection 3, index 3 gives -1 and index 5 gives 5.
                    selected.setIntValue(selected.getIntValue() == this.index ? -1 : this.index);
                    return Unit.INSTANCE;
                }
        }
    }

    public ListStateAction(Object obj, int i, int i2) {
        this.kind = i2;
        this.target = obj;
        this.index = i;
    }
}
