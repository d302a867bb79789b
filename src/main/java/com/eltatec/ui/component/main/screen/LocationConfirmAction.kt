/*
 * Confirms a location choice from the picker. It may refuse without any effect, logs the picker
 * state, then hands onConfirm a callback that reports the choice to onSelect. The check sound
 * plays only when onConfirm returns true, and whether or when the callback runs is left to
 * onConfirm.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.LocationDiagnostics
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.LocationCoordinator

class LocationConfirmAction(
    private val locationManager: AppLocationManager,
    private val selectedCode: String?,
    private val currentCode: String?,
    private val onConfirm: (() -> Unit) -> Boolean,
    private val context: Context,
    private val selectedState: MutableState<Boolean>,
    private val followState: MutableState<Boolean>,
    private val resolution: MutableIntState,
    private val offsetNorth: MutableDoubleState,
    private val offsetEast: MutableDoubleState,
    private val onSelect: (Boolean, String?) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // Refuses only when both selected and follow are on and the best current location is not
        // fresh; in that case nothing is logged or played.
        if (
            selectedState.value &&
            followState.value &&
            !LocationCoordinator.isFresh(locationManager.state.value.currentBestLocation)
        ) return
        // Logs the flags, whether a code is selected, the resolution, the offset measured against
        // the current best fix, and a description of that fix.
        LocationDiagnostics.log("picker", "confirm",
            "follow=${followState.value} selected=${selectedState.value} hasCell=${selectedCode != null} " +
                "resolution=${resolution.intValue} selectedOffsetM=${LocationDiagnostics.formatDistance(locationManager.state.value.currentBestLocation, offsetNorth.doubleValue, offsetEast.doubleValue)} " +
                "${LocationDiagnostics.describeFix(locationManager.state.value.currentBestLocation)}")
        // onConfirm is handed the selection: whether the selected code differs from the current one
        // (including when only one of them is null), and the selected code.
        if (
            onConfirm {
                onSelect(currentCode != selectedCode, selectedCode)
            }
        ) {
            SemanticInterfaceSounds.play(context, InterfaceSoundCue.Check)
        }
    }
}
