/*
 * Click actions that either page in more comments or open content, with the constructor choosing
 * which. The List-first constructor sets kind 0 and the String-first one sets kind 1. Both paging
 * paths call UnreadCommentsScreenKt.loadMoreComments with the fixed status "pending". Kind 0 works
 * out whether more pages exist. Kind 1 opens content when it has a code and otherwise pages with
 * false.
 */
package com.eltatec.ui.component.main.screen;

import com.dalbenex.eltatec.data.model.websocket.ContentCursor;
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ContentPagingAction implements Function0 {
    // Selects which action invoke() runs.
    public final int kind;
    public final String code;
    public final MainViewModel viewModel;
    public final boolean firstFlag;
    public final ContentListResponse response;
    public final boolean secondFlag;
    /**
     * A List for kind 0 and a screen id String for kind 1. invoke casts it according to kind.
     */
    public final Object payload;

    public ContentPagingAction(String str, MainViewModel mainViewModel, boolean z, ContentListResponse contentListResponse, boolean z2, String str2) {
        this.kind = 1;
        this.code = str;
        this.viewModel = mainViewModel;
        this.firstFlag = z;
        this.response = contentListResponse;
        this.secondFlag = z2;
        this.payload = str2;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                boolean isEmpty = ((Collection) (List) this.payload).isEmpty();
                ContentListResponse state = this.response;
                ContentCursor cursor = state != null ? state.getNextCursor() : null;
                // True only when the list has items and the response carries a next cursor. An
                // empty list, a null response or a null cursor each give false.
                boolean hasMore = (isEmpty || cursor == null) ? false : true;
                // In kind 0 the code field goes in the position where kind 1 passes its screen id.
                UnreadCommentsScreenKt.loadMoreComments(this.firstFlag, state, this.secondFlag, this.viewModel, "pending", this.code, hasMore);
                return Unit.INSTANCE;
            default:
                String findScreenId = (String) this.payload;
                String str = this.code;
                MainViewModel vm = this.viewModel;
                // A non-null code skips paging entirely and returns right after opening the
                // content.
                if (str != null) {
                    vm.openContent(str);
                    return Unit.INSTANCE;
                }
                UnreadCommentsScreenKt.loadMoreComments(this.firstFlag, this.response, this.secondFlag, vm, "pending", findScreenId, false);
                return Unit.INSTANCE;
        }
    }

    public ContentPagingAction(List items, ContentListResponse contentListResponse, boolean z, boolean z2, MainViewModel mainViewModel, String str) {
        this.kind = 0;
        this.payload = items;
        this.response = contentListResponse;
        this.firstFlag = z;
        this.secondFlag = z2;
        this.viewModel = mainViewModel;
        this.code = str;
    }
}
