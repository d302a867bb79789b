/*
 * Watches the playback page index as a flow and feeds each value to an ActiveVideoUrlCollector.
 * The collector is built from this page, its first URL, its content and the shared play URL.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse

    internal class ActiveVideoUrlSync(
        private val playbackPageState: State<Int>,
        private val page: Int,
        private val firstVideoUrl: String,
        private val currentPageContent: PagingSquareResponse,
        private val playUrl: MutableState<String>
    ) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
            // snapshotFlow emits the current value first, then only new unequal values. collect
            // never completes on its own, so this runs until the calling scope is cancelled. The
            // scope argument is unused.
            snapshotFlow { playbackPageState.value }
                .collect(
                    ActiveVideoUrlCollector(
                        page = page,
                        firstVideoUrl = firstVideoUrl,
                        currentPageContent = currentPageContent,
                        playUrl = playUrl
                    )
                )
        }
    }
