/*
 * Wraps the constrained bottom-sheet content in a CompositionLocalProvider that replaces
 * LocalViewConfiguration for everything beneath it, then builds and invokes
 * BottomSheetConstrainedContent with the remaining parameters. Gesture handling below that reads
 * LocalViewConfiguration, such as touch slop and long-press timeouts, therefore uses the supplied
 * viewConfiguration instead of the one in effect higher up.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Dp

import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.User

import kotlinx.coroutines.CoroutineScope

/**
 * Carries the same inputs as BottomSheetConstrainedContent plus the ViewConfiguration to install.
 */
internal class BottomSheetScaffoldContent(
    val viewConfiguration: ViewConfiguration,
    val sheetPeekHeight: Dp,
    val fullExpand: Boolean,
    val sheetState: SheetState,
    val modalSheetState: ModalBottomSheetState,
    val focusManager: FocusManager,
    val activity: MainActivity,
    val sheetActivity: MainActivity,
    val context: Context,
    val surfaceColor: Color,
    val contentPadding: Dp,
    val scope: CoroutineScope,
    val headerPadding: Float,
    val selectedIndex: Int,
    val layout: DynamicLayout,
    val channels: List<Channel>,
    val stateHolder: SaveableStateHolder,
    val showHeader: Boolean,
    val currentUser: User,
    val listState: LazyListState,
    val sheetOpenState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The override lasts only for this provider's content, so siblings outside it keep the
        // surrounding view configuration.
        CompositionLocalProvider(
            LocalViewConfiguration.provides(viewConfiguration),
        ) {
            // Built and invoked inside the provider, so its whole composition, including
            // BoxWithConstraints and the inner modal sheet, sees the overridden configuration.
            BottomSheetConstrainedContent(
                sheetPeekHeight,
                fullExpand,
                sheetState,
                modalSheetState,
                focusManager,
                activity,
                sheetActivity,
                context,
                surfaceColor,
                contentPadding,
                scope,
                headerPadding,
                selectedIndex,
                layout,
                channels,
                stateHolder,
                showHeader,
                currentUser,
                listState,
                sheetOpenState,
            ).invoke()
        }
    }
}
