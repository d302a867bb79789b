@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mapbox.geojson.Point
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.fcOrnge
import com.dalbenex.eltatec.utils.H3Location
import com.dalbenex.eltatec.utils.distanceMeters

internal fun checkinLatLng(checkin: CheckinDetail): Pair<Double, Double>? =
    H3Location.resolveGeoPoint(checkin.h3DisplayCell, checkin.h3Cell)?.let { it.latitude to it.longitude }

internal fun squareLatLng(square: Square): Pair<Double, Double>? =
    H3Location.resolveGeoPoint(square.h3DisplayCell, square.h3Cell)?.let { it.latitude to it.longitude }

@Composable
fun MapCircleView(planetViewModel: PlanetViewModel = viewModel()) {
    planetViewModel.mapCircles.forEach { circles ->
        var visiblecircle = remember { mutableStateOf(true) }
       // Distance filtering applies only while an event code is set; otherwise every circle is
       // drawn.
       if (planetViewModel.eventUserStats.eventCode != ""){
            // A circle is hidden once its centre is farther than itemVisibleRadius meters from the
            // last known position, e.g. a radius of 500 against a distance of 620.
            if (planetViewModel.eventUserStats.itemVisibleRadius.toDouble() < distanceMeters(
                    planetViewModel.lastLatitude, planetViewModel.lastLongitude,
                    circles.latitude.toDouble() , circles.longitude.toDouble()) ){
                visiblecircle.value = false
            }
        }

        if(visiblecircle.value) {
            FcCircleLayer(
                index = circles.id,
                radius = circles.radius.toDouble(),
                center = Point.fromLngLat(
                    circles.longitude.toDouble(),
                    circles.latitude.toDouble()
                ),
                color = circles.fillColor,
                fillOpacity = circles.fillOpacity.toDouble(),
                outlineColor = circles.outlineColor,
                outlineOpacity = circles.outlineOpacity.toDouble(),

                )
        }


    }
}



@Composable
fun MapMarkCustomPoint(modifier: Modifier = Modifier, text:String) {
    val fontSize =  13.2f
    MapPinBubble(
        modifier = modifier
            .height(55.dp)
            .width(45.dp),
        padding = fontSize.dp
    ) {
        Text(
            text = text,
            color = fcOrnge,
            maxLines = 1,
            style =  MaterialTheme.typography.bodyLarge,
        )
    }
}



@Composable
@JvmName("MapPinBubble")
fun MapPinBubble(
    modifier: Modifier = Modifier,
    padding: Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier.graphicsLayer {
            clip = false
            // Offscreen makes the canvas and label render into one buffer before compositing, and
            // clip = false lets drawing go past the box bounds.
            compositingStrategy = CompositingStrategy.Offscreen
        },
        contentAlignment = Alignment.Center
    ) {
        // Pin shape: an open arc closed by curves, plus a filled inner circle
        Canvas(modifier = Modifier.fillMaxSize()) {
            val borderColor = fcOrnge
            val width = size.width
            val height = size.height
            // The border is 1/40 of the shorter side: a 45x55 canvas gives 45 / 40 = 1.125.
            val border = if (width > height) height / 40f else width / 40f
            val startAngle = 135f
            // The sweep is 360 - 2 * 135 = 90, so the arc runs from 135° to 225°, the left side of
            // the oval.
            val sweepAngle = 360f - 2 * startAngle


            val bodyPath = Path().apply {
                arcTo(
                    rect = Rect(border / 2f, border / 2f, width - border / 2f, height - border / 2f),

                    startAngleDegrees = startAngle,
                    sweepAngleDegrees = sweepAngle,
                    forceMoveTo = true
                )
                  cubicTo(0f, border ,0f, if (width > height) border / 2 else border, if (width > height) border / 2 else border, border)


                cubicTo(border,0f,border , 0f, if (width > height) width / 2 else (height - 1.5f * border), border)

                close()
            }

            val circlePath = Path().apply {
                addOval(Rect(border, border,
                    if (width > height) width / 2 else (height - 1.5f * border),
                    if (width > height) width / 2 else (height - 1.5f * border)))
            }

            // Paint everything outside the body path; the body and circle fills then cover the
            // area this clip left out.
            clipPath(bodyPath, clipOp = ClipOp.Difference) {
                drawRect(color = borderColor, topLeft = Offset.Zero, size = size)
            }

            drawPath(
                path = bodyPath,
                color = borderColor,
                style = Fill,
            )

            drawPath(
                path = circlePath,
                color = borderColor,
                style = Fill,
            )

        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = padding),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}
