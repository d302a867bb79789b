/*
 * Maps a numeric selector to one of many small callbacks used around the main screen. Some are
 * pure extractors over the argument, such as a trimmed user code, a route string, a game id or a
 * formatted map entry. Others draw a dashed border, send or discard websocket request entries, or
 * start and stop a looping processing sound. Several selectors are no-ops that return `Unit`. The
 * sound variant shares `SemanticInterfaceSounds.player` and `initialized` with other callers, and
 * every read or write of them happens under `SemanticInterfaceSounds.lock`.
 */
package com.dalbenex.eltatec.ui.component.main

import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.data.model.websocket.GamePurchaseDetail
import com.dalbenex.eltatec.data.model.websocket.PlanetLocationRequest
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import com.dalbenex.eltatec.ui.component.main.navigation.toRouteString
import com.eltatec.ui.component.main.screen.MainScreen
import com.dalbenex.eltatec.ui.component.theme.AppSoundPolicy
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.MediaPlayerStartListener
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.ui.component.theme.drawSquircle
import java.util.UUID

/**
 * Single-argument callback whose behaviour is chosen by [selector].
 */
class MainSwitchLambda(
    val selector: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (selector) {
                0 -> Unit
                1 -> (p1 as User).userCode.trim()
                2 -> {
                    val state = p1 as ViewState
                    // This compares with `==`, so it relies on the equality of
                    // `ViewState.MainPage`. Only the home main page yields 0f, and any other page
                    // or destination yields 1f.
                    if (state == ViewState.MainPage(MainScreen.Home)) 0f else 1f
                }
                3 -> {
                    with(p1 as DrawScope) {
                        val strokeWidth = 2.dp.toPx()
                        // The stroke is centred on its path, so insetting by half its width keeps
                        // it inside the bounds. At density 3, the 2dp stroke is 6px, the inset
                        // 3px, the size shrinks by 6px, and the radius is 48px − 3px = 45px.
                        val inset = strokeWidth / 2f
                        drawSquircle(
                            color = FcColors.onBackground.copy(alpha = 0.3f),
                            topLeft = Offset(inset, inset),
                            size = Size(
                                (size.width - strokeWidth).coerceAtLeast(0f),
                                (size.height - strokeWidth).coerceAtLeast(0f)
                            ),
                            radius = 16.dp.toPx() - inset,
                            // 绘制虚线边框，而不是实线
                            style = Stroke(width = strokeWidth, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 8.dp.toPx()), 0f))
                        )
                    }
                    Unit
                }
                4 -> {
                    val viewState = p1 as ViewState
                    when (viewState) {
                        is ViewState.MainPage -> "main"
                        is ViewState.Destination -> viewState.destination.toRouteString()
                    }
                }
                5 -> {
                    val panelState = p1 as ActivityPanelContent
                    // Returns 1 only for a conversation panel, so all other panel contents share
                    // the value 0.
                    if (panelState is ActivityPanelContent.Conversation) 1 else 0
                }
                6 -> MainActivity.localTextureView
                7 -> Unit
                8 -> {
                    val active = p1 as Boolean
                    // `true` starts the looping sound and `false` stops it. The `return Unit`
                    // statements inside the inline `synchronized` blocks return from `invoke`
                    // itself.
                    if (active) {
                        val context = EltaTecApplication.context
                        // Processing is subordinate to silent mode.
                        if (!AppSoundPolicy.isRingerNotNormal(context)) {
                            // Checking and setting `initialized` under the lock lets only one
                            // caller create a player. A concurrent or repeated start gets null and
                            // returns early without touching the existing player.
                            val newPlayer = synchronized(SemanticInterfaceSounds.lock) {
                                if (SemanticInterfaceSounds.initialized) {
                                    return@synchronized null
                                }
                                SemanticInterfaceSounds.initialized = true
                                MediaPlayer().also { SemanticInterfaceSounds.player = it }
                            } ?: return Unit
                            // Setup happens outside the lock. Any exception from the asset, data
                            // source or prepare falls through to `onFailure`, and playback is left
                            // to the listener registered for completion of the asynchronous
                            // prepare.
                            runCatching {
                                newPlayer.setAudioAttributes(
                                    AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build()
                                )
                                context.applicationContext.assets.openFd("uisfx-zen-processing.mp3").use { descriptor ->
                                    newPlayer.setDataSource(
                                        descriptor.fileDescriptor,
                                        descriptor.startOffset,
                                        descriptor.length
                                    )
                                }
                                newPlayer.isLooping = true
                                newPlayer.setVolume(0.28f, 0.28f)
                                newPlayer.setOnPreparedListener(MediaPlayerStartListener())
                                newPlayer.prepareAsync()
                            }.onFailure {
                                synchronized(SemanticInterfaceSounds.lock) {
                                    // The shared state is cleared only if it still holds this
                                    // player. If a stop call has already taken and cleared it,
                                    // this branch must not reset state that the stop owns.
                                    if (SemanticInterfaceSounds.player === newPlayer) {
                                        SemanticInterfaceSounds.initialized = false
                                        SemanticInterfaceSounds.player = null
                                    }
                                }
                                // Release is wrapped on its own, so a failing release cannot throw
                                // out of the failure handler.
                                runCatching { newPlayer.release() }
                            }
                        }
                    } else {
                        // The flag is cleared even when no player exists, so a later start can
                        // always proceed. The player is detached under the lock so that only one
                        // stop call gets it.
                        val activePlayer = synchronized(SemanticInterfaceSounds.lock) {
                            SemanticInterfaceSounds.initialized = false
                            SemanticInterfaceSounds.player.also { SemanticInterfaceSounds.player = null }
                        } ?: return Unit
                        // Removing the prepared listener first keeps a prepare that is still
                        // pending from acting on a player that is being torn down.
                        activePlayer.setOnPreparedListener(null)
                        // Stop and release are wrapped separately, so a stop that throws in a bad
                        // player state still lets the release run.
                        runCatching { if (activePlayer.isPlaying) activePlayer.stop() }
                        runCatching { activePlayer.release() }
                    }
                    Unit
                }
                9 -> {
                    EltaTecApplication.webSocketClient.requests.remove(p1 as String)
                    Unit
                }
                10 -> (p1 as MatchResult).value
                11 -> Unit
                12 -> Unit
                // Returns a new shuffled list and leaves the input untouched.
                13 -> (p1 as List<*>).shuffled()
                14 -> !(p1 as EventResponse).isParticipationAvailable()
                15 -> (p1 as GamePurchaseDetail).shared
                16 -> (p1 as GameCatalogDetail).gameId
                17 -> {
                    val request = p1 as PlanetLocationRequest
                    // Each send gets a fresh random id, and whatever `requests` holds under that
                    // id is removed right after the send.
                    val requestId = UUID.randomUUID().toString()
                    EltaTecApplication.webSocketClient.send(
                        "planet_location",
                        false,
                        requestId,
                        request
                    )
                    EltaTecApplication.webSocketClient.requests.remove(requestId)
                    Unit
                }
                else -> {
                    // Formats the entry as key, space, multiplication sign and value, so ("Gem",
                    // 3) becomes "Gem ×3".
                    val entry = p1 as Map.Entry<*, *>
                    "${entry.key} ×${entry.value}"
                }
            }
    }
}
