/*
 * Handles map taps by closing whatever is open. It first notes whether a map marker was expanded,
 * then calls dismissTransientUi. Next it closes a selected square post, or failing that a selected
 * checkin, playing the close sound in each case. It also plays the sound when only the expanded
 * marker was open. It returns false, so other listeners may handle the tap, only when none of
 * these was open.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

class PlanetMapClickListener(
    private val viewModel: PlanetViewModel,
    private val context: Context,
) : OnMapClickListener {
    override fun onMapClick(point: Point): Boolean {
        val hadTransientUi = viewModel.expandedMapMarkerId != null
        viewModel.dismissTransientUi()

        return when {
            viewModel.selectedSquarePostId != null -> {
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Close)
                viewModel.closeSquarePost()
                true
            }
            viewModel.selectedCheckin != null -> {
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Close)
                viewModel.closeCheckin()
                true
            }
            hadTransientUi -> {
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Close)
                true
            }
            else -> false
        }
    }
}
