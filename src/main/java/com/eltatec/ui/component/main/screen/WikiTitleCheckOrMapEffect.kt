/*
 * Two unrelated two-argument handlers share one class, and the kind sets what payload, model and
 * holder mean. Kind 0 checks a new wiki section title and then either shows the problem or sends
 * the rename, returning whether the rename was sent. Other kinds attach a map view: they install
 * the location provider, publish the view in state, and mirror the indicator bearing into
 * PlanetViewModel. They undo the listener and the state on dispose.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import com.mapbox.maps.plugin.locationcomponent.location
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.websocket.UpdateUserEncyclopediaRequest
import com.dalbenex.eltatec.data.model.wikiTitleProblem
import com.dalbenex.eltatec.location.UnifiedMapLocationProvider
import androidx.lifecycle.ViewModel
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel

/** Kind 0 renames a wiki section after validating the title; otherwise sets up the planet map view. */
class WikiTitleCheckOrMapEffect(
    val payload: Any?,
    val model: ViewModel,
    val holder: Any?,
    val kind: Int,
) : (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> {
                val items = payload as List<UserEncyclopediaItem>
                val viewModel = model as MainViewModel
                val context = holder as Context
                val item = p1 as UserEncyclopediaItem
                val title = p2 as String
                // The full item list is passed so that the check can see the other sections. A
                // non-null result means the title is rejected and nothing is sent.
                val problem = wikiTitleProblem(title, item, items)
                if (problem != null) {
                    showWikiTitleProblem(viewModel, context, problem)
                } else {
                    viewModel.userService.updateUserEncyclopedia(
                        UpdateUserEncyclopediaRequest(item.id, title),
                    )
                }
                // This is true only when the rename request was sent, so the caller can tell when
                // a title was rejected.
                problem == null
            }
            else -> {
                val locationProvider = payload as UnifiedMapLocationProvider
                val viewModel = model as PlanetViewModel
                val mapView = holder as MutableState<MapView?>
                val scope = p1 as DisposableEffectScope
                val view = p2 as MapView
                view.location.setLocationProvider(locationProvider)

                mapView.value = view

                // The local rotation holds the last bearing written, so the view model is updated
                // only when the bearing actually changes.
                var rotation = viewModel.currentRotate
                val bearingListener = OnIndicatorBearingChangedListener { bearing ->
                    if (bearing != rotation) {
                        viewModel.currentRotate = bearing
                        rotation = bearing
                    }
                }
                view.location.addOnIndicatorBearingChangedListener(bearingListener)

                // Removing the listener and clearing the state on dispose stops writes to the view
                // model once the view leaves the composition.
                scope.onDispose {
                    view.location.removeOnIndicatorBearingChangedListener(bearingListener)
                    mapView.value = null
                }
            }
        }
    }
}
