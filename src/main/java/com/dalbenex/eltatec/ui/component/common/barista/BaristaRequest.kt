package com.dalbenex.eltatec.ui.component.common.barista

import androidx.annotation.StringRes

// 바리스타 요청: 라벨 문자열 리소스와 토픽.
data class BaristaRequest(@param:StringRes val label: Int, val topic: BaristaTopic)
