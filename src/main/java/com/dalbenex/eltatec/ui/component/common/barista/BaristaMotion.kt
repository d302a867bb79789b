package com.dalbenex.eltatec.ui.component.common.barista

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.ui.component.theme.FcMotion

// 바리스타 모션 값.
internal object BaristaMotion {
    // 알림 선행 시간: 1500ms를 FcMotion 기준으로 환산한다.
    val noticeLeadMillis: Long
        get() = FcMotion.scaleMillisToBpm(1500.0).toLong()

    // 단어 라벨 스타일: labelSmall 기반, 11sp 세미볼드.
    @Composable
    fun wordStyle() =
        MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}
