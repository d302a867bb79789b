/*
 * Watches the sheet's current and target values as a snapshot flow. On a narrow layout, a settled
 * partially expanded sheet with content sign 0 counts as the panel closing, so
 * frontLayerscaffoldState is cleared. If the flag was set before that, and a Create composer with
 * authored but invalid, unsourced content is idle at its default prefix, the prefix content is
 * restored. invoke suspends for as long as collection runs.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.snapshotFlow
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage

internal class MainAppSheetEffect14(
    private val sheetState: SheetState,
    private val useWidePanel: Boolean,
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        // Seeded with the current pair, so the first emission, which matches it, is skipped.
        var previousValue = Pair(sheetState.currentValue, sheetState.targetValue)
        snapshotFlow {
            Pair(
                sheetState.currentValue,
                sheetState.targetValue
            )
        }.collect { value ->
            if (!useWidePanel && value != previousValue) {
                if (value.first == SheetValue.PartiallyExpanded &&
                    value.second == SheetValue.PartiallyExpanded &&
                    activity.mainViewModel.frontLayerContentSign == 0
                ) {
                    // Read before it is cleared, so the prefix reset runs only on a change from
                    // open to closed.
                    val scaffoldStateExpansionObserved = activity.mainViewModel.frontLayerscaffoldState
                    activity.mainViewModel.setFrontLayerScaffoldState(false)
                    if (scaffoldStateExpansionObserved) {
                        val mainViewModel = activity.mainViewModel
                        if (mainViewModel.activityPanelPage == ActivityPanelPage.Create &&
                            mainViewModel.frontLayerContentSign == 0 &&
                            mainViewModel.composerHasAuthoredState &&
                            mainViewModel.composerSourceContentCode == null &&
                            !mainViewModel.composerHasValidContent &&
                            !mainViewModel.composerSession.isSquareComposerUpdating()
                        ) {
                            val composerSession = mainViewModel.composerSession
                            if (composerSession.isAtDefaultPrefix()) {
                                composerSession.replaceContent(composerSession.prefixSource.defaultPrefix())
                            }
                        }
                    }
                }
            }
            // Updated on every emission, wide-layout ones included, so each comparison is against
            // the last pair seen.
            previousValue = value
        }
    }
}
