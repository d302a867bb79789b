package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.core.graphics.PathParser
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.dalbenex.eltatec.data.model.PublicPublishDay
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import java.time.LocalDate
import kotlin.time.Duration.Companion.seconds

/**
 * 오늘로 끝나는 최근 256일 중 작성자가 글을 올린 날을 모양(motif)으로 그려 보여주는 그리드입니다.
 * 글을 올린 날의 모양, 회전과 위치는 [composerKey]와 날짜로 정해지므로 같은 작성자 안에서 안정적으로 유지됩니다.
 *
 * @param composerKey 작성자를 식별하는 값입니다. null이거나 비어 있으면 데모 값을 씁니다.
 * @param latitude 위도입니다. 유효한 값이면 반구에 맞는 계절 모양이 가끔 섞입니다.
 * @param publishDays 날짜별 작성 여부입니다.
 * @param onDayChanged 화면이 켜져 있는 동안 영업일이 바뀌면 호출됩니다.
 */
@Composable
fun ComposerActivityGrid(
    composerKey: String?,
    latitude: Double?,
    publishDays: List<PublicPublishDay>?,
    onDayChanged: () -> Unit,
) {
    // Today is taken in composerBusinessZone, not the device zone, so the day boundary follows
    // business time.
    var today by remember { mutableStateOf(LocalDate.now(composerBusinessZone)) }
    // The running effect always calls the latest callback without being restarted when
    // onDayChanged changes.
    val refreshRecords by rememberUpdatedState(onDayChanged)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A new composerKey restarts the observation; it runs only while the screen is RESUMED.
    LaunchedEffect(lifecycle, composerKey) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            observeComposerBusinessDay(today) { day ->
                today = day
                refreshRecords()
            }
        }
    }
    // 남반구에서는 달을 여섯 달 옮겨 북반구와 같은 계절 번호를 씁니다.
    val season: Int? = if (latitude != null && latitude.isFinite() && latitude in -90.0..90.0) {
        var month = today.monthValue
        if (latitude < 0.0) {
            // Shifts by six months with wrap-around, e.g. 1 → 7 and 12 → 6.
            month = (month + 5) % 12 + 1
        }
        when (month) {
            in 3..5 -> 0
            in 6..8 -> 1
            in 9..11 -> 2
            else -> 3
        }
    } else {
        null
    }
    val decorations = remember(today, composerKey, season, publishDays) {
        // 오늘로 끝나는 256일 중 글을 올린 날만 모양으로 꾸밉니다.
        val publishedByDate = (publishDays ?: emptyList()).associate { it.date to it.hasPublished }
        (0 until 256).map { timelineIndex ->
            val date = today.minusDays((255 - timelineIndex).toLong())
            // Keys are matched against the yyyy-MM-dd text of LocalDate; with duplicate dates the
            // last entry wins.
            val decorated = publishedByDate[date.toString()] == true
            if (!decorated) {
                ComposerDecoration(date, false, 0, 0f, 0f, 0f)
            } else {
                val seedKey = composerKey?.takeIf { it.isNotEmpty() } ?: "composer-activity-demo"
                // The same key and date always hash to the same motif, rotation and offsets.
                val bytes = "$seedKey|1|${date.year}|${date.monthValue}|${date.dayOfMonth}|false"
                    .toByteArray(Charsets.UTF_8)
                // FNV-1a 해시를 SplitMix64 방식으로 섞어 날짜별로 안정적인 값을 만듭니다.
                var hash = 0xcbf29ce484222325uL
                for (byte in bytes) {
                    // ULong multiplication wraps modulo 2^64, which the hash relies on.
                    hash = (hash xor byte.toUByte().toULong()) * 1099511628211uL
                }
                var mixed = (hash xor (hash shr 30)) * 0xbf58476d1ce4e5b9uL
                mixed = (mixed xor (mixed shr 27)) * 0x94d049bb133111ebuL
                mixed = mixed xor (mixed shr 31)
                // 계절을 알면 8% 확률로 18번 이후의 계절 모양을 고릅니다.
                val motif = if (season != null && (mixed shr 8) % 100u < 8u) {
                    // Seasonal motifs are 18..25 and regular ones 0..17, so the path list needs at
                    // least 26 entries.
                    season * 2 + 18 + ((mixed shr 56) % 2u).toInt()
                } else {
                    ((mixed shr 16) % 18u).toInt()
                }
                ComposerDecoration(
                    date = date,
                    decorated = decorated,
                    motif = motif,
                    rotation = ((mixed shr 32) % 17u).toFloat() - 8f,
                    offsetX = (((mixed shr 40) and 0xFFuL).toFloat() / 255f * 2f - 1f) * 0.09f,
                    offsetY = (((mixed shr 48) and 0xFFuL).toFloat() / 255f * 2f - 1f) * 0.09f,
                )
            }
        }
    }
    // Parsed once and kept for the life of this composition.
    val motifPaths = remember {
        composerMotifPaths.map { PathParser.createPathFromPathData(it).asComposePath() }
    }
    val tint = FcColors.onBackground.copy(alpha = 0.25f)
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = FcSpacing.loose)
            .aspectRatio(1f)
            // artwork는 semantics 트리에서 제외합니다.
            .clearAndSetSemantics {},
    ) {
        val sequenceDp = (composerTimelineSeconds() / 35.4).seconds
        val motion = composerUpDownMotion(sequenceDp)
        withTransform({
            translate(0f, size.height * motion.translationRatio)
            scale(motion.horizontalScale, motion.verticalScale, pivot = center)
            rotate(motion.rotationDegrees, pivot = center)
        }) {
            decorations.forEach { decoration ->
                composerDecorationAt(decoration, motifPaths, sequenceDp, motion.transition, tint)
            }
        }
    }
}
