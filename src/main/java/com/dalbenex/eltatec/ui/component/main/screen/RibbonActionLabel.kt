package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.data.model.websocket.EventResponse

// 메뉴가 닫혀 있으면 활동 종류에 따라, 열려 있으면 isAlternate에 따라 라벨을 고릅니다.
@Composable
internal fun RibbonActionLabel(response: EventResponse, isAlternate: Boolean, state: MutableState<Boolean>) {
    // The four resource ids are fixed. Only state.value and the two flags choose among them, so
    // swapping branches swaps labels.
    Text(stringResource(if (!state.value) { if (response.isChapterActivity()) 2131952393 else 2131952392 } else { if (isAlternate) 2131952574 else 2131952304 }))
}
