/*
 * Holds many unrelated one-argument lambda bodies in one class, and the constructor's caseIndex
 * picks which body every call runs. The bodies produce chart labels, measured heights, stable keys
 * and filters for map markers, emoji checks, map gesture and GeoJSON source settings, a droplet
 * drawing and AnimatedContent transitions. Case 14 builds a GesturesSettings whose builder block
 * creates a new instance with index 27 to turn off rotation and pitch. The three transition bodies
 * share FcMotion specs and get their vertical slide offsets from CaseDispatchLambda(5).
 */
package com.eltatec.ui.component.main.screen

import android.icu.lang.UCharacter
import android.icu.lang.UProperty
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Measured
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.mapbox.maps.extension.compose.MapState
import com.mapbox.maps.extension.compose.style.DoubleValue
import com.mapbox.maps.extension.compose.style.sources.generated.GeoJsonSourceState
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.PlanetBottomContent
import com.dalbenex.eltatec.data.model.websocket.PlanetGameMarker
import com.dalbenex.eltatec.ui.component.login.CaseDispatchLambda
import com.dalbenex.eltatec.ui.component.main.PersonalPageIndex
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion

/*
 * Shared single-argument lambda bodies for the planet map and personal screens, selected by caseIndex.
 */

class PlanetScreenLambda(val caseIndex: Int) : Function1<Any?, Any?> {
    /**
     * The branch is fixed when the object is built, and every call first casts p1 to the type its
     * case expects. An argument of any other type throws ClassCastException. Results are typed
     * Any?, so callers must cast them back.
     */
    override fun invoke(p1: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                // The score goes through toLong, so the label shows a whole number after the date
                // and a colon.
                val point = p1 as InfluenceChartPoint
                "${point.date}: ${point.score.toLong()}"
            }
            // Case 1 only checks that the argument is a Long and then returns Unit.
            1 -> {
                p1 as Long
                Unit
            }
            // Cases 2 and 5 both return the measured height in pixels.
            2 -> (p1 as Measured).measuredHeight
            3 -> (p1 as PersonalPageIndex).name
            4 -> {
                p1 as SemanticsPropertyReceiver
                Unit
            }
            5 -> (p1 as Measured).measuredHeight
            6 -> {
                p1 as SemanticsPropertyReceiver
                Unit
            }
            // The returned DisposableEffectResult has an empty disposal block, so nothing runs
            // when the effect leaves composition.
            7 -> (p1 as DisposableEffectScope).onDispose { }
            8 -> {
                p1 as AnimatedContentTransitionScope<*>
                // Fade through: the incoming content waits for the outgoing fade to finish.
                fadeIn(
                    FcMotion.tweenSpec(FcMotion.Movement.Small, delayMillis = FcMotion.durationMillis(FcMotion.Movement.Small))
                ).togetherWith(
                    fadeOut(FcMotion.tweenSpec(FcMotion.Movement.Small))
                )
            }
            // Each direction fades and slides at the same time, because plus merges the fade and
            // the slide into one transition. Entry and exit both take their vertical offset from
            // the same CaseDispatchLambda(5) function.
            9 -> {
                p1 as AnimatedContentTransitionScope<*>
                fadeIn(
                    FcMotion.tweenSpec(FcMotion.Movement.Small)
                ).plus(
                    slideInVertically(
                        FcMotion.springSpec(movement = FcMotion.Movement.Small),
                        { CaseDispatchLambda(5)(it) as Int }
                    )
                ).togetherWith(
                    fadeOut(
                        FcMotion.tweenSpec(FcMotion.Movement.Small)
                    ).plus(
                        slideOutVertically(
                            FcMotion.springSpec(movement = FcMotion.Movement.Small),
                            { CaseDispatchLambda(5)(it) as Int }
                        )
                    )
                )
            }
            // A null argument gives null; otherwise the result is a Pair of mode and text.
            10 -> (p1 as PlanetBottomContent?)?.let { content -> content.mode to content.text }
            11 ->
                run {
                    // An empty string makes codePointAt(0) throw, so callers must pass at least
                    // one character.
                    val symbol = p1 as String
                    val cp = symbol.codePointAt(0)
                    val isEmoticon = UCharacter.hasBinaryProperty(cp, UProperty.EMOJI_PRESENTATION)
                    val isEmojiCapable = UCharacter.hasBinaryProperty(cp, UProperty.EMOJI)
                    // U+FE0F requests the emoji presentation of the preceding character.
                    val colored = symbol.contains('\uFE0F')
                    // A character with emoji presentation counts by itself. A character that is
                    // only emoji-capable counts when U+FE0F appears anywhere in the string, so a
                    // lone emoji-capable character without it returns false.
                    isEmoticon || (isEmojiCapable && colored)
                }
            12 -> (p1 as EventResponse).eventCode
            13 -> (p1 as PlanetGameMarker).gameId
            14 -> {
                (p1 as MapState).gesturesSettings =
                    GesturesSettings { PlanetScreenLambda(27).invoke(this) }
                Unit
            }
            15 -> {
                p1 as PlanetPostLayout.Opening
                Unit
            }
            // Cases 16 and 18 give the same id string, so both uses key a Square the same way.
            16 -> (p1 as Square).id.toString() // stable key by Square.id
            // The predicate is true only when squareLatLng returns a non-null value.
            17 -> squareLatLng(p1 as Square) != null // squares without a resolved position are skipped from the map
            18 -> (p1 as Square).id.toString()
            19 -> {
                p1 as SemanticsPropertyReceiver
                Unit
            }
            20 -> {
                val scope = p1 as GraphicsLayerScope
                // The layer moves down by 16% of its height, so a height of 200 px shifts it 32
                // px.
                scope.translationY = scope.size.height * 0.16f
                Unit
            }
            21 ->
                run {
                    // Hand-draw the droplet as a Path (cubic beziers) on a Canvas.
                    val receiver = p1 as DrawScope
                    val w = receiver.size.width
                    val h = receiver.size.height
                    // The four cubic curves go round clockwise and meet again at the start. With w
                    // = h = 100, the path runs from (50, 8) to the left edge at (10, 38), down to
                    // the tip at (50, 84), up to (90, 38) and back to (50, 8).
                    val path = Path().apply {
                        moveTo(w * 0.5f, h * 0.08f)                                              // top center
                        cubicTo(w * 0.27908608f, h * 0.08f, w * 0.1f, h * 0.21431455f, w * 0.1f, h * 0.38f) // top → left
                        cubicTo(w * 0.1f, h * 0.5456854f, w * 0.27908608f, h * 0.7427417f, w * 0.5f, h * 0.84f) // left → tip
                        cubicTo(w * 0.7209139f, h * 0.7427417f, w * 0.9f, h * 0.5456854f, w * 0.9f, h * 0.38f) // tip → right
                        cubicTo(w * 0.9f, h * 0.21431455f, w * 0.7209139f, h * 0.08f, w * 0.5f, h * 0.08f) // right → top center
                        close()
                    }
                    // Flat fill, no stroke.
                    receiver.drawPath(path, FcColors.pureWhite)
                    Unit
                }
            // Case 22 returns the same Int it receives.
            22 -> p1 as Int
            23 -> {
                p1 as PlanetPostLayout.Opening
                Unit
            }
            24 -> (p1 as CheckinDetail).checkinCode // map marker stable key = checkinCode
            // Case 26 returns the same code as case 24, and case 25 keeps a check-in only when
            // checkinLatLng returns a non-null value.
            25 -> checkinLatLng(p1 as CheckinDetail) != null // check-ins without a resolved position are omitted from the map
            26 -> (p1 as CheckinDetail).checkinCode
            27 -> {
                // Disable rotation and pitch gestures.
                val builder = p1 as GesturesSettings.Builder
                builder.setRotateEnabled(false)
                builder.setPitchEnabled(false)
                Unit
            }
            28 -> {
                (p1 as GeoJsonSourceState).tolerance = DoubleValue(0.0)
                Unit
            }
            else ->
                run {
                    // Every caseIndex outside 0 through 28, negative ones included, lands here.
                    // The target and initial states must be Numbers, or the cast throws.
                    val scope = p1 as AnimatedContentTransitionScope<*>
                    val transitionTo: EnterTransition =
                        if ((scope.targetState as Number).toInt() == 0) {
                            // Only entering state 0 gets the medium fade with a gentle-bounce
                            // slide; any other state fades in with the small spec. For example,
                            // going from 0 to 1 gives a small fade-in together with a medium
                            // fade-and-slide exit.
                            fadeIn(FcMotion.tweenSpec(FcMotion.Movement.Medium)) +
                                slideInVertically(
                                    FcMotion.springSpec(
                                        movement = FcMotion.Movement.Medium,
                                        bounce = FcMotion.Bounce.Gentle
                                    ),
                                    { CaseDispatchLambda(5)(it) as Int }
                                )
                        } else {
                            fadeIn(FcMotion.tweenSpec(FcMotion.Movement.Small))
                        }
                    val transitionFrom: ExitTransition =
                        if ((scope.initialState as Number).toInt() == 0) {
                            fadeOut(FcMotion.tweenSpec(FcMotion.Movement.Medium)) +
                                slideOutVertically(
                                    FcMotion.springSpec(
                                        movement = FcMotion.Movement.Medium,
                                        bounce = FcMotion.Bounce.Gentle
                                    ),
                                    { CaseDispatchLambda(5)(it) as Int }
                                )
                        } else {
                            fadeOut(FcMotion.tweenSpec(FcMotion.Movement.Small))
                        }
                    with(scope) {
                        // clip = false lets content draw outside the bounds while the container
                        // size animates.
                        transitionTo.togetherWith(transitionFrom) using SizeTransform(clip = false)
                    }
                }
        }
    }
}
