/*
 * Puts `chatConfiguration` into `LocalViewConfiguration` for everything composed below, then
 * builds and runs a `BottomSheetScaffoldHost` inside that scope. Every other value is passed
 * through as is. Only two are renamed: `hasSheet` becomes the host's `hidden` and `show` becomes
 * `showFlag`. The separate `viewConfiguration` argument is not the provided local, and it reaches
 * the host unchanged alongside it.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.chat.ChatSheetViewConfiguration
import kotlinx.coroutines.CoroutineScope

// Provides the chat sheet's ViewConfiguration to the subtree and forwards to the
// bottom sheet scaffold host.
internal class ViewConfigurationProvider(
    private val chatConfiguration: ChatSheetViewConfiguration,
    private val isColumn: Boolean,
    private val peekHeightWhenColumn: Dp,
    private val hasSheet: Boolean,
    private val pageIndex: Int,
    private val activity: MainActivity,
    private val sheetFraction: Float,
    private val sheetMaxOffset: Float,
    private val sheetHeight: Float,
    private val cornerRadius: Float,
    private val scaffoldState: BottomSheetScaffoldState,
    private val sheetContainerColor: Color,
    private val peekHeight: State<Dp>,
    private val viewConfiguration: ViewConfiguration,
    private val sheetState: SheetState,
    private val modalSheetState: ModalBottomSheetState,
    private val focusManager: FocusManager,
    private val mainActivity: MainActivity,
    private val context: Context,
    private val sheetOffset: Dp,
    private val scope: CoroutineScope,
    private val layout: DynamicLayout,
    private val channels: List<Channel>,
    private val saveableHolder: SaveableStateHolder,
    private val user: User,
    private val listState: LazyListState,
    private val show: MutableState<Boolean>,
) {
    /**
     * Creates a new host object on every composition and invokes it right away, so the host keeps
     * no state between compositions apart from what its own `remember` calls hold.
     */
    @Composable
    operator fun invoke() {
        // Any composable in this subtree that reads `LocalViewConfiguration`, such as Compose's
        // drag detection when it looks up touch slop, gets `chatConfiguration` instead of the
        // surrounding value. Composables outside this block are unaffected.
        CompositionLocalProvider(LocalViewConfiguration provides chatConfiguration) {
            // Because `hasSheet` is passed as `hidden`, a true value turns off sheet swiping in
            // the host whatever the page index. For example, hasSheet true on page 1 still yields
            // `sheetSwipeEnabled` false.
            BottomSheetScaffoldHost(
                isColumn = isColumn,
                peekHeightWhenColumn = peekHeightWhenColumn,
                hidden = hasSheet,
                pageIndex = pageIndex,
                activity = activity,
                sheetFraction = sheetFraction,
                sheetMaxOffset = sheetMaxOffset,
                sheetHeight = sheetHeight,
                cornerRadius = cornerRadius,
                scaffoldState = scaffoldState,
                sheetContainerColor = sheetContainerColor,
                peekHeight = peekHeight,
                viewConfiguration = viewConfiguration,
                sheetState = sheetState,
                modalSheetState = modalSheetState,
                focusManager = focusManager,
                mainActivity = mainActivity,
                context = context,
                sheetOffset = sheetOffset,
                scope = scope,
                layout = layout,
                channels = channels,
                saveableHolder = saveableHolder,
                user = user,
                listState = listState,
                showFlag = show
            ).invoke()
        }
    }
}
