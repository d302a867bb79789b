/*
 * Adds a dropdown menu entry that closes the export menu and starts a preview export in the
 * caller's coroutine scope. All export work is handed to savePreview, along with the layout, view
 * model, context and state holders. The shared exporting flag disables the entry while an export
 * runs.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.ExportMenuItem(
    scope: CoroutineScope,
    exportMenu: MutableState<Boolean>,
    dynamicLayout: DynamicLayout,
    main: MainViewModel,
    context: Context,
    exportComposition: CompositionContext,
    exporting: MutableState<Boolean>,
    latestLayout: State<DynamicLayout>,
) {
    FcDropdownMenuItem(
        text = {  },
        onClick = {
            exportMenu.value = false
            scope.launch {
                savePreview(dynamicLayout, main, context, exportComposition, exporting, latestLayout)
            }
        },
        enabled = !exporting.value
    )
}
