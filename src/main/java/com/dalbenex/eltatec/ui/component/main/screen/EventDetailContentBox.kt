/*
 * Draws the view model's current event detail, when one is loaded, as a dynamic layout sized to
 * the enclosing box's width. A play-URL state seeded from the event's video URL is passed down
 * with a remembered setter, so the layout can read and change it.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.utils.findVideoUrl
import com.dalbenex.eltatec.utils.getMinHeight
import com.dalbenex.eltatec.utils.rememberPlayUrlState
import com.dalbenex.eltatec.utils.DynamicLayoutContent
import com.eltatec.ui.component.main.screen.MainScreenStateSetter
import com.eltatec.ui.component.main.screen.drawerVisibleHeight
import androidx.compose.runtime.MutableState

// 상단 inset과 하단 드로어 높이만큼 여백을 둔 스크롤 영역에 이벤트 상세 레이아웃을 그립니다.
@Composable
internal fun BoxWithConstraintsScope.EventDetailContentBox(topInset: Dp, viewModel: MainViewModel) {
    // The raw dp number (for example 360.dp gives 360f) feeds both fixedWidth and getMinHeight.
    val width = maxWidth
    // Padding comes after verticalScroll, so it pads the scrolled content rather than shrinking
    // the viewport.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = FcSpacing.tight + topInset, bottom = FcSpacing.tight + drawerVisibleHeight())) {
        val event = viewModel.eventDetail.eventDetail
        // With no event the column stays empty.
        if (event != null) {
            val playUrlState = rememberPlayUrlState(event.findVideoUrl())
            // remember keyed on playUrlState reuses one setter across recompositions until the
            // state object changes.
            DynamicLayoutContent(dynamicLayout = event, modifier = Modifier.fillMaxWidth().clip(createSquircleShape(FcSpacing.tight)), fixedWidth = width.value, fixedHeight = getMinHeight(event, width.value), playUrl = playUrlState.value, updatePlayUrl = remember(playUrlState) { MainScreenStateSetter<Unit>(playUrlState, 5) })

        }
    }
}
