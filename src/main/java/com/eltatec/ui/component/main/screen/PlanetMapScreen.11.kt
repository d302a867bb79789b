@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.ContentBusinessTime
import com.dalbenex.eltatec.utils.navigationBarHeightDp
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

private val cardWidth = MapPreviewSize

private val experienceAdvanceTint: Color
    get() = FcColors.advance

private val experienceStartTint: Color
    get() = FcColors.accent

private val planetGameHintBackground: Color
    get() = FcColors.surface

private val planetGameHintTextColor: Color
    get() = FcColors.onSurface

private enum class CheckinDisplayTextKind { CONTENT, NAMED_CHECKIN, ANONYMOUS_CHECKIN }

@Composable
fun checkinDisplayText(checkin: CheckinDetail): String {
    val kind = when {
        !checkin.textContent.isNullOrBlank() -> CheckinDisplayTextKind.CONTENT
        checkin.nickname.isNotBlank() -> CheckinDisplayTextKind.NAMED_CHECKIN
        else -> CheckinDisplayTextKind.ANONYMOUS_CHECKIN
    }
    return when (kind) {
        CheckinDisplayTextKind.CONTENT -> checkin.textContent.orEmpty()
        CheckinDisplayTextKind.NAMED_CHECKIN -> stringResource(R.string.checkin_caption_named, checkin.nickname)
        CheckinDisplayTextKind.ANONYMOUS_CHECKIN -> stringResource(R.string.checkin_caption_anonymous)
    }
}

// The selection bar sits right on the navigation bar; planetContentAboveSheet() stacks the planet
// content above the bar.
@Composable
internal fun planetBottomBarPadding(): Dp = navigationBarHeightDp()

@Composable
internal fun planetContentAboveSheet(): Dp {
    val navigationBarHeight = navigationBarHeightDp()
    val bottomBarHeight = scaledDimension(64.dp) + navigationBarHeight
    return FcSpacing.loose + bottomBarHeight
}

@Composable
internal fun planetContentTimeText(time: ContentTime?): String {
    val monthLabels = stringArrayResource(R.array.planet_time_month_labels).toList()
    val businessZone = ContentTime.BUSINESS_ZONE

    fun formatDateTime(instant: Instant, fuzzLevel: Int?): String {
        val zonedDateTime = instant.atZone(businessZone)
        return if ((fuzzLevel ?: 0) >= 3) {
            zonedDateTime.format(DateTimeFormatter.ofPattern(""))
        } else {
            zonedDateTime.toInstant().toString()
                .let(ContentBusinessTime::parseDateTime)?.let { parsedDateTime ->
                    // 5분 단위로 반올림
                    val totalSeconds = parsedDateTime.minute * 60 + parsedDateTime.second
                    val totalMinutes =
                        (totalSeconds + 300 / 2) / 300 * (300 / 60)

                    parsedDateTime
                        .withMinute(0)
                        .withSecond(0)
                        .withNano(0)
                        .plusMinutes(totalMinutes.toLong())
                        .format(DateTimeFormatter.ofPattern(""))
                }
        }.orEmpty()
    }

    return when (time) {
        null -> ""
        is ContentTime.Point -> {
            val formattedDate = formatDateTime(Instant.ofEpochSecond(time.timestamp), time.fuzzLevel)

            listOfNotNull(
                formattedDate,
                time.fuzzLevel?.let { monthLabels.getOrNull(it - 1) }
            ).joinToString(" ")
        }
        is ContentTime.Range -> {
            val startDateTime = Instant.ofEpochSecond(time.startTime).atZone(businessZone)
            val endDateTime = Instant.ofEpochSecond(time.endTime).atZone(businessZone)
            val pattern = when {
                startDateTime.year == LocalDate.now(businessZone).year &&
                    endDateTime.year == startDateTime.year -> ""
                else -> "yyyy/MM/dd HH:mm"
            }

            val dateFormat = DateTimeFormatter.ofPattern(pattern)

            val endPattern = if (startDateTime.toLocalDate() == endDateTime.toLocalDate()) {
                DateTimeFormatter.ofPattern("")
            } else {
                dateFormat
            }
            startDateTime.format(dateFormat) + "" + endDateTime.format(endPattern)
        }
    }
}

@Composable
internal fun presentedPlanetCoordinates(model: PlanetViewModel): List<Pair<Double, Double>> {
    val checkins by model.displayedCheckins.collectAsState()
    val squares by model.currentDateSquares.collectAsState()
    val selectedCheckin = model.selectedCheckin
    val collapsingCheckinCode = model.collapsingCheckinCode
    val selectedSquarePostId = model.selectedSquarePostId
    val collapsingSquarePostId = model.collapsingSquarePostId

    return remember(checkins, squares, selectedCheckin, collapsingCheckinCode, selectedSquarePostId, collapsingSquarePostId) {
        buildList {
            // 선택 중이거나 접히는 중인 체크인·스퀘어의 좌표를 모은다.
            selectedCheckin?.let(::checkinLatLng)?.let(::add)
            checkins.firstOrNull { it.checkinCode == collapsingCheckinCode }
                ?.let(::checkinLatLng)
                ?.let(::add)
            squares
                .filter { it.id == selectedSquarePostId || it.id == collapsingSquarePostId }
                .mapNotNull(::squareLatLng)
                .forEach(::add)
        }.distinct()
    }
}

/**
 * Keeps items that left [source] in the list, marked as removing, for
 * [exitDurationMillis] so their exit animations can play before they are dropped.
 */
@Composable
fun <T> rememberMapTransitionItems(
    source: List<T>,
    exitDurationMillis: Int = FcMotion.smallMovementDurationMillis,
    keyOf: (T) -> String
): List<MapTransitionItem<T>> {
    val currentKeys = source.map(keyOf)

    val displayItems = remember {
        mutableStateOf(
            source.map { element ->
                MapTransitionItem(
                    element = element,
                    key = keyOf(element),
                    isRemoving = false
                )
            }
        )
    }

    LaunchedEffect(source) {
        val currentKeySet = currentKeys.toSet()

        val removedItems = displayItems.value
            .filterNot { currentKeySet.contains(it.key) }
            .map { it.copy(isRemoving = true) }

        displayItems.value = removedItems +
            source.map { element ->
                MapTransitionItem(
                    element = element,
                    key = keyOf(element),
                    isRemoving = false
                )
            }

        if (removedItems.isEmpty()) return@LaunchedEffect

        delay(exitDurationMillis.toLong())
        displayItems.value =
            displayItems.value.filterNot { it.isRemoving }
    }

    return displayItems.value
}
