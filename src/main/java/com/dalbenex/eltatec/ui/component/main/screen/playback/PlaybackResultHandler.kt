/*
 * Consumes the boolean outcome of a playback request and either starts the export or shows the
 * export-failed message.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.utils.AppFeedback
import kotlinx.coroutines.CoroutineScope

// 재생 요청 결과가 돌아오면 내보내기를 시작하거나 실패 메시지를 보여 줍니다.
class PlaybackResultHandler(
    private val chatFlagSupplier: () -> Boolean,
    private val uiState: PlaybackUiState,
    private val script: PlaybackScript,
    private val context: Context,
    private val pendingState: MutableState<Pair<PlaybackUiState, PlaybackScript>?>,
    private val scope: CoroutineScope,
    private val resultState: MutableState<Map<String, Bitmap>>,
    private val title: String,
    private val viewModel: MainViewModel,
    private val errorState: MutableState<Bitmap?>
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val success = p1 as Boolean
        val pending = pendingState.value
        // The pending pair is cleared before any check, so a result that is later ignored still
        // consumes it.
        pendingState.value = null
        if (!chatFlagSupplier.invoke()) return
        // The pair must hold this exact PlaybackUiState instance and a script equal to this one; a
        // pending request for another state returns with neither export nor message.
        if (pending == null || pending.first !== uiState || pending.second != script) return
        if (success) {
            startExport(uiState, script, chatFlagSupplier, scope, resultState, title, context, viewModel, errorState)
        } else {
            AppFeedback.showMessage(context.getString(R.string.playback_export_failed))
        }
    }
}
