/*
 * Looks up the create time of the first square on the pager's current page. It reads the page list
 * from a State and the page index from a PagerState each time it is invoked. Every step of the
 * chain can yield null, and any null ends the lookup with null. Both id branches run the same
 * code, so the id does not change the result.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.State;

import com.dalbenex.eltatec.data.model.Square;
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse;
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class PagedSquareCreateTimeProvider implements Function0 {
    public final int id;
    /**
     * Holds the list of PagingSquareResponse pages, indexed by pager page; its value is cast to
     * List on each call.
     */
    public final State pagesState;
    public final PagerState pagerState;

    public PagedSquareCreateTimeProvider(PagerState pagerState, State state, int i) {
        this.id = i;
        this.pagerState = pagerState;
        this.pagesState = state;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.id) {
            case 0:
                // getOrNull returns null when the current page index falls outside the list, for
                // example page 5 of a 3-item list or any page of an empty list.
                PagingSquareResponse pagingSquareResponse = (PagingSquareResponse) CollectionsKt.getOrNull((List) this.pagesState.getValue(), this.pagerState.getCurrentPage());
                if (pagingSquareResponse != null) {
                    List<GridContentResponse> gridContentList = pagingSquareResponse.getGridContentList();
                    if (gridContentList != null) {
                        // Only the first grid entry is inspected, and an empty list gives null
                        // through firstOrNull.
                        GridContentResponse gridContentResponse = (GridContentResponse) CollectionsKt.firstOrNull(gridContentList);
                        if (gridContentResponse != null) {
                            Square squareContent = gridContentResponse.getSquareContent();
                            if (squareContent != null) {
                                // The create time is returned in whatever form
                                // Square.getCreateTime gives it.
                                return squareContent.getCreateTime();
                            }
                        }
                    }
                }
                // Reached for a missing page, a null or empty grid list, or a first entry without
                // square content.
                return null;
            default:
                PagingSquareResponse pagingSquareResponse2 = (PagingSquareResponse) CollectionsKt.getOrNull((List) this.pagesState.getValue(), this.pagerState.getCurrentPage());
                if (pagingSquareResponse2 != null) {
                    List<GridContentResponse> gridContentList2 = pagingSquareResponse2.getGridContentList();
                    if (gridContentList2 != null) {
                        GridContentResponse gridContentResponse2 = (GridContentResponse) CollectionsKt.firstOrNull(gridContentList2);
                        if (gridContentResponse2 != null) {
                            Square squareContent2 = gridContentResponse2.getSquareContent();
                            if (squareContent2 != null) {
                                return squareContent2.getCreateTime();
                            }
                        }
                    }
                }
                return null;
        }
    }
}
