@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.screen.EventItemAnnotationContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mapbox.geojson.Point
import com.mapbox.maps.MapboxExperimental
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.viewannotation.geometry
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.utils.distanceMeters

val MapPreviewSize = 220.dp
val MapPreviewWidth = MapPreviewSize
/**
 * Keeps a 141:100 width-to-height ratio, so the 220dp width gives a height of about 156dp.
 */
val MapPreviewHeight = MapPreviewWidth * 100f / 141f

@OptIn(MapboxExperimental::class)
@Composable
fun EventItemsViewAnnotations(
    model: PlanetViewModel = viewModel()
) {

    // This scope is cancelled when this composable leaves the composition, and with it any work
    // the button content starts in it.
    val coroutineScope = rememberCoroutineScope()

    // Items with visibleTime 0 always get the item marker; any other value gets a round timed
    // marker that the radius check can hide.
    model.eventItems.forEach{it ->
        if(it.visibleTime == 0) {
            val viewAnnotationOptions = ViewAnnotationOptions.Builder()


            viewAnnotationOptions.geometry(
                Point.fromLngLat(
                    it.longitude.toDouble(),
                    it.latitude.toDouble()
                )
            )

            // Specify whether the ViewAnnotation will allow overlap
            viewAnnotationOptions.allowOverlap(true)

            // Specify whether the ViewAnnotation will overlap the center location displaying puck on the map
            viewAnnotationOptions.allowOverlapWithPuck(true)

            viewAnnotationOptions.visible(true)
            viewAnnotationOptions.variableAnchors(
                listOf(
                    // the view annotation bottom center will be aligned with the Point
                    ViewAnnotationAnchorConfig.Builder()
                        .anchor(ViewAnnotationAnchor.BOTTOM)
                        .build()
                )
            )
            val markerOptions = viewAnnotationOptions.build()

            ReactiveViewAnnotation(markerOptions) {
                MapMarkCustomPoint(text = it.item)
            }

        }

        else{
            // This flag is only ever set to false here, so once an item is hidden it stays hidden
            // while this slot stays in the composition.
            var showComposable = remember { mutableStateOf(true) }


            // Hide items outside the event's visible radius
            if (model.eventUserStats.eventCode != "" &&
                (model.eventUserStats.itemVisibleRadius.toDouble() < distanceMeters(model.lastLatitude, model.lastLongitude, it.latitude.toDouble(), it.longitude.toDouble())))
            {
                showComposable.value = false
            }

            if (showComposable.value){
                // Seeded from visibleTime only on first composition; later changes to visibleTime
                // do not reset it.
                var currentTime = remember { mutableIntStateOf(it.visibleTime) }
                val viewAnnotationOptions = ViewAnnotationOptions.Builder()
                viewAnnotationOptions.geometry(
                    Point.fromLngLat(
                        it.longitude.toDouble(),
                        it.latitude.toDouble()
                    )
                )

                // Specify whether the ViewAnnotation will allow overlap
                viewAnnotationOptions.allowOverlap(true)

                // Specify whether the ViewAnnotation will overlap the center location displaying puck on the map
                viewAnnotationOptions.allowOverlapWithPuck(true)

                viewAnnotationOptions.visible(true)


                val markerOptions = viewAnnotationOptions.build()
                ReactiveViewAnnotation(markerOptions) {
                    // Disabled, with the same colors for the enabled and disabled states, so the
                    // marker looks unchanged and takes no clicks.
                    Button(
                        onClick = {
                        },
                        enabled = false,
                        modifier = Modifier
                            .size(30.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = FcColors.surface.copy(alpha = 0.85f),
                            disabledContainerColor = FcColors.surface.copy(alpha = 0.85f),
                            contentColor = FcColors.surface.copy(alpha = 0.85f),
                            disabledContentColor = FcColors.surface.copy(alpha = 0.85f)),
                        contentPadding = PaddingValues(
                            horizontal = 0.dp,
                            vertical = 0.dp
                        ),
                        elevation = ButtonDefaults.buttonElevation(
                            defaultElevation = 0.dp,
                            pressedElevation = 0.dp,
                            disabledElevation = 0.dp,
                            hoveredElevation = 0.dp,
                            focusedElevation = 0.dp,
                        )

                    ) {
                        EventItemAnnotationContent(model, it, coroutineScope, currentTime)(this)
                    }
                }
            }
        }
    }
}


@Composable
fun EventScopeView(
    model: PlanetViewModel = viewModel()
) {

    // Needs at least one upcoming event, because get(0) throws on an empty list.
    val eventDetails = model.upcomingEvents.get(0)
    if (eventDetails.eventCenterLatitude != "" && eventDetails.eventCenterLongitude != "" && eventDetails.radius != "") {
        FcCircleLayer(index=0,
            radius= eventDetails.radius.toDouble(),
            center = Point.fromLngLat(
                eventDetails.eventCenterLongitude.toDouble(),
                eventDetails.eventCenterLatitude.toDouble()
            ),
            outlineOpacity = 0.8,
            outlineColor = eventDetails.outlineColor)
    }

}
