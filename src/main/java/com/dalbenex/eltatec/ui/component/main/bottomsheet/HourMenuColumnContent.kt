/*
 * Builds the scrollable column of hours 0 to 23 shown inside a dropdown menu, with its scroll
 * position held in the caller's hourListState. Each row is drawn by ItemsItemContent, which gets
 * the same isToday, now, selectedHour and menu-visibility state, so a tap on a row writes straight
 * into state owned by the caller. Rows get their content type through ItemsContentTypeLambda, and
 * because the key function is null, ItemsKeyLambda is never built here.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime

internal data class HourMenuColumnContent(
    private val `$hourListState`: LazyListState,
    private val `$isToday`: Boolean,
    private val `$now`: LocalDateTime,
    private val `$selectedHour`: MutableIntState,
    private val `$showHourMenu$delegate`: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(`$this$FcDropdownMenu`: ColumnScope) {
        // The fixed 80 by 200 dp size keeps the 24 rows scrolling inside the menu instead of
        // growing it, and the shared list state lets the caller read or move the scroll position.
        LazyColumn(
            modifier = Modifier.width(80.dp).height(200.dp),
            state = `$hourListState`
        ) {
            // Index and hour are equal in this list, so index 7 gives hours[7] = 7.
            val hours = (0..23).toList()
            // No item key is given, so the items are keyed by position.
            val key: ((Int) -> Any)? = null
            // With ItemsContentTypeDefault every row maps to a null content type, so all 24 rows
            // share one type.
            items(
                count = hours.size,
                key =
                    if (key != null)
                        ItemsKeyLambda(
                            `$key` = key,
                            `$items` = hours
                        )
                    else
                        null,
                contentType =
                    ItemsContentTypeLambda(
                        `$contentType` =
                            ItemsContentTypeDefault,
                        `$items` =
                            hours
                    ),
                itemContent = { index ->
                    ItemsItemContent(
                        `$items` =
                            hours,
                        `$isToday` =
                            `$isToday`,
                        `$now` =
                            `$now`,
                        `$selectedHour` =
                            `$selectedHour`,
                        `$showHourMenu$delegate` =
                            `$showHourMenu$delegate`
                    )(this, index)
                }
            )
        }
    }
}
