/*
 * Reacts to the map settling. It first refreshes the spotlight, then may autoplay the voice clip
 * of the candidate currently held under the spotlight. Autoplay needs autoplay enabled, no
 * explicit selection, and a holder that is the autoplay target, was not the last pick and has not
 * been played. It also needs a non-blank voice URL, no voice or shared media already playing, a
 * normal ringer mode and touch exploration turned off. The view model's last pick and played set
 * are updated before playback starts, so later idle events for the same holder are skipped.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.State
import com.mapbox.maps.MapIdle
import com.mapbox.maps.MapView
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.AppSoundPolicy
import com.dalbenex.eltatec.utils.playbackKey
import kotlinx.coroutines.flow.FlowCollector
import com.eltatec.ui.component.main.screen.PlanetSpotlightController

/**
 * マップ idle イベントを受ける [FlowCollector]。
 *
 * `MapState.mapIdleEvents` の collect lambda 相当を **FlowCollector** として
 * 持ち回れるようにする。イベントが届くたびに以下を順に実行する:
 *
 * 1. [SpotlightEffect.updateSpotlight] の一括更新。
 * 2. 条件が揃えばホルダーの音声を自動再生し、`lastVoicePick` を更新する。
 */
internal class MapIdleCollector(
    private val viewModel: PlanetViewModel,
    private val context: Context,
    private val view: MapView,
    private val visibleTopInsetPx: Double,
    private val visibleBottomInsetPx: Double,
    private val projector: PlanetSpotlightController.Projector,
    private val spotlightDiameterPx: Double,
    private val currentColumnInsetPx: State<Int>,
) : FlowCollector<MapIdle> {
    override suspend fun emit(value: MapIdle) {
        SpotlightEffect.updateSpotlight(
            view = view,
            visibleTopInsetPx = visibleTopInsetPx,
            visibleBottomInsetPx = visibleBottomInsetPx,
            viewModel = viewModel,
            projector = projector,
            spotlightDiameterPx = spotlightDiameterPx,
            currentColumnInsetPx = currentColumnInsetPx,
        )
        val playedVoiceCodes = viewModel.playedVoiceCodes
        val spotlight = viewModel.spotlight
        if (viewModel.voiceAutoplay && spotlight.selectedCode == null) {
            // Without a holder there is nothing to play; the spotlight update above has already
            // run.
            val holderCode = spotlight.holderCode ?: return
            // 直前に選んだもの・再生済みのもの・自動再生対象でないものは鳴らさない
            if (holderCode != viewModel.lastVoicePick?.first &&
                holderCode == viewModel.autoplayTargetCode &&
                !playedVoiceCodes.contains(holderCode)
            ) {
                // A holder missing from the candidates or without a usable URL ends the emission
                // silently.
                val voiceUrl = spotlight.findCandidate(holderCode)?.voiceUrl?.takeIf { it.isNotBlank() } ?: return
                if (VoicePlayback.current != null) return
                // 他のメディア再生中・消音設定中・タッチ探索有効時は自動再生しない
                val shared = MediaPlayerManager.shared
                if (shared != null && shared.isPlaying) return
                if (AppSoundPolicy.isRingerNotNormal(context)) return
                // A missing accessibility service is treated as accessibility off, so autoplay
                // goes ahead.
                val accessibilityManager = context.getSystemService(AccessibilityManager::class.java)
                if (accessibilityManager == null ||
                    !accessibilityManager.isEnabled ||
                    !accessibilityManager.isTouchExplorationEnabled
                ) {
                    // Both records are written before play is called, so the holder stays marked
                    // even if playback does not start.
                    viewModel.lastVoicePick = Pair(holderCode, voiceUrl)
                    playedVoiceCodes.add(holderCode)
                    VoicePlayback.play(
                        context.applicationContext,
                        VoicePlayback.Track(playbackKey(voiceUrl), voiceUrl),
                    )
                }
            }
        }
    }
}
