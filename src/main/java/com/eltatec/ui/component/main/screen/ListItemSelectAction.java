/*
 * Turns a list index into a selection callback. The index is looked up in a snapshot state list,
 * and if an item is there it goes to onSelect as a GameCatalogDetail. Kind 0 reads purchase
 * entries and converts them first, while any other kind reads catalog entries directly.
 */
package com.eltatec.ui.component.main.screen;

import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail;
import com.dalbenex.eltatec.data.model.websocket.GamePurchaseDetail;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class ListItemSelectAction implements Function1 {
    public final int kind;
    public final androidx.compose.runtime.snapshots.SnapshotStateList list;
    public final kotlin.jvm.functions.Function1 onSelect;

    public ListItemSelectAction(androidx.compose.runtime.snapshots.SnapshotStateList snapshotStateList, kotlin.jvm.functions.Function1 function1, int i) {
        this.kind = i;
        this.list = snapshotStateList;
        this.onSelect = function1;
    }

    @Override
    public final Object invoke(Object obj) {
        int intValue = ((Number) obj).intValue();
        switch (this.kind) {
            case 0: {
                // getOrNull yields null for a negative index or one past the end, so an index left
                // stale after the list shrinks selects nothing.
                GamePurchaseDetail item = (GamePurchaseDetail) CollectionsKt.getOrNull(this.list, intValue);
                if (item != null) {
                    // onSelect always receives the catalog type, so a purchase is mapped to a
                    // catalog detail before the call.
                    GameCatalogDetail catalogItem = ExperienceShopKt.toCatalogDetail(item);
                    this.onSelect.invoke(catalogItem);
                }
                return Unit.INSTANCE;
            }
            default: {
                GameCatalogDetail item = (GameCatalogDetail) CollectionsKt.getOrNull(this.list, intValue);
                if (item != null) {
                    this.onSelect.invoke(item);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
