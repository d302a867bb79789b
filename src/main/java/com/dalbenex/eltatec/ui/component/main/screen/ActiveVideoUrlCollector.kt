/*
 * Reacts to each emitted playback page index. When it equals this collector's page and a first
 * video URL exists, it seeds the shared play URL if empty and reports the active URL to
 * VideoPlaybackCoordinator.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse
import com.dalbenex.eltatec.utils.VideoPlaybackCoordinator
import kotlinx.coroutines.flow.FlowCollector

    internal class ActiveVideoUrlCollector(
        private val page: Int,
        private val firstVideoUrl: String,
        private val currentPageContent: PagingSquareResponse,
        private val playUrl: MutableState<String>
    ) : FlowCollector<Int> {
        override suspend fun emit(value: Int) {
            if (page == value && firstVideoUrl.isNotEmpty()) {
                // An existing playUrl is never overwritten. It is only re-announced to the
                // coordinator when the page has a localPageId.
                if (playUrl.value.isEmpty()) {
                    playUrl.value = firstVideoUrl
                    VideoPlaybackCoordinator.setActiveUrl(firstVideoUrl)
                } else if (currentPageContent.localPageId != null) {
                    VideoPlaybackCoordinator.setActiveUrl(playUrl.value)
                }
            }
        }
    }
