/*
 * Supplies default values by index: an app-update icon, fresh mutable text or flag states, an HTTP
 * client, null, or Unit. Each call builds a new object, so a state returned here keeps its value
 * only if the caller holds on to it. Indexes above 28 fall through to Unit.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import okhttp3.OkHttpClient

class ScreenDefaultLambda(val caseIndex: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (caseIndex) {
            // The icon is drawn on a 24-unit viewport and scaled to 20.4 dp.
            0 -> ImageVector.Builder(
                name = "AppUpdate",
                defaultWidth = 20.4.dp,
                defaultHeight = 20.4.dp,
                viewportWidth = 24f,
                viewportHeight = 24f,
            ).apply {
                // Outlined circle
                path(
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = 2.2f,
                ) {
                    // Two large arcs of radius 9.1 about the centre (12, 12) run from y 2.9 to y
                    // 21.1 and back, drawing one half of the circle each.
                    moveTo(12f, 2.9f)
                    arcTo(9.1f, 9.1f, 0f, true, true, 12f, 21.1f)
                    arcTo(9.1f, 9.1f, 0f, true, true, 12f, 2.9f)
                    close()
                }
                // Filled upward arrow
                path(
                    fill = SolidColor(Color.Black),
                ) {
                    // The arrow tip sits at y 6.2 and the head spans x 7.45 to 16.55 at y 12.1.
                    // The shaft runs from x 9.75 to 14.25 and ends at y 17.55, with its corners
                    // rounded by quadratic curves.
                    moveTo(12f, 6.2f)
                    curveTo(12.35f, 6.2f, 12.65f, 6.38f, 12.9f, 6.65f)
                    lineTo(16.55f, 10.65f)
                    curveTo(17.2f, 11.35f, 16.9f, 12.1f, 16.05f, 12.1f)
                    horizontalLineTo(14.25f)
                    verticalLineTo(16.2f)
                    quadTo(14.25f, 17.55f, 12.95f, 17.55f)
                    horizontalLineTo(11.05f)
                    quadTo(9.75f, 17.55f, 9.75f, 16.2f)
                    verticalLineTo(12.1f)
                    horizontalLineTo(7.95f)
                    curveTo(7.1f, 12.1f, 6.8f, 11.35f, 7.45f, 10.65f)
                    lineTo(11.1f, 6.65f)
                    curveTo(11.35f, 6.38f, 11.65f, 6.2f, 12f, 6.2f)
                    close()
                }
            }.build()
            1 -> mutableStateOf("")
            2 -> Unit
            3 -> Unit
            4 -> null
            5 -> Unit
            6 -> Unit
            7 -> Unit
            8 -> Unit
            // This client does not follow redirects that switch between HTTPS and HTTP.
            9 -> OkHttpClient.Builder().followSslRedirects(false).build()
            10 -> mutableStateOf("")
            11 -> mutableStateOf("")
            12 -> Unit
            13 -> Unit
            14 -> Unit
            15 -> Unit
            16 -> Unit
            17 -> Unit
            18 -> Unit
            19 -> Unit
            20 -> Unit
            21 -> Unit
            22 -> Unit
            23 -> Unit
            24 -> mutableStateOf(false)
            25 -> mutableStateOf("")
            26 -> mutableStateOf("")
            27 -> Unit
            28 -> Unit
            else -> Unit
        }
    }
}
