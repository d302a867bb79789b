package com.dalbenex.eltatec.ui.component.common.barista

import androidx.annotation.StringRes

// 바리스타 대사 한 줄: 문자열 리소스 + 표정(없으면 null). args: 문자열 인자.
data class BaristaLine(@param:StringRes val text: Int, val mood: BaristaMood? = null, val args: List<Any> = emptyList())
