/*
 * Renders the timeline entries for the selected day as a composable object that takes a Modifier.
 * The selected-day state drives a blur-replace animated transition. Inside it, the current day
 * shows one row per timeline entry with a point badge. Any other or empty day shows a placeholder
 * message. Page-margin padding and an alpha-driven graphics layer wrap the whole animated area.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.TimelineResponse
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import java.time.LocalDate
import com.eltatec.ui.component.main.screen.GraphicsLayerLambda2
import com.eltatec.ui.component.main.screen.TimelineItemRow
import com.eltatec.ui.component.main.screen.overviewBodyStyle

/**
 * Holds the alpha and selected-day states plus the timeline and view model; the timeline list is
 * used as the content for whichever day is currently selected.
 */
internal class DayBlockContainer(
    private val alphaState: State<Float>,
    private val selectedDay: androidx.compose.runtime.MutableState<LocalDate>,
    private val timeline: List<TimelineResponse>,
    private val viewModel: MainViewModel,
) : @Composable (Modifier) -> Unit {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(dayModifier: Modifier) {
        // Reading the state during composition subscribes this block, so a new selected day
        // recomposes it and retargets the animation.
        val selectedDayTarget = selectedDay.value
        // The layer block is remembered per alphaState instance, so recomposition reuses it
        // instead of building a new one; the unchecked cast here is what the suppression covers.
        val modifier =
            dayModifier.padding(horizontal = FcSpacing.pageMargin)
                .graphicsLayer(remember(alphaState) { GraphicsLayerLambda2(26, alphaState) as GraphicsLayerScope.() -> Unit })
        BlurReplaceAnimatedContent(
            targetState = selectedDayTarget,
            modifier = modifier,
            contentAlignment = Alignment.TopStart,
            label = "recentInteractionsDay",
        ) { day ->
            val dayItems = if (day == selectedDay.value) timeline else emptyList()
            // Content for a day other than the current selection gets an empty list, so during a
            // transition it shows the empty-day message instead of the timeline; a null day
            // renders a zero-height spacer.
            when {
                day == null -> Spacer(Modifier.height(0.dp))
                dayItems.isEmpty() -> {
                    // Placeholder text uses the on-background color at 60 percent alpha.
                    Text(
                        text = stringResource(R.string.overview_day_empty),
                        style = overviewBodyStyle(),
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                    )
                }
                else -> {
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The connector is drawn under every row but the last: with three items,
                        // indices 0 and 1 get one. Each trailing badge maps the event type to
                        // points (meeting 4, video call 3, voice call 2, anything else 1). Whole
                        // values print without decimals, so 4.0 shows as "+4", while a fractional
                        // value would show one decimal place.
                        dayItems.forEachIndexed { index, item ->
                            TimelineItemRow(
                                timeline = item,
                                interactive = true,
                                showAvatar = true,
                                showConnector = index < dayItems.size - 1,
                                showEventIcon = true,
                                horizontalPadding = 0.dp,
                                mainViewModel = viewModel,
                                trailingContent = {
                                    val pointValue =
                                        when (item.eventType) {
                                            "meeting" -> 4.0
                                            "voice call" -> 2.0
                                            "video call" -> 3.0
                                            else -> 1.0
                                        }
                                    val pointText =
                                        if (pointValue % 1.0 == 0.0) {
                                            "+${pointValue.toInt()}"
                                        } else {
                                            "+%.1f".format(pointValue)
                                        }
                                    Text(
                                        text = pointText,
                                        style = overviewBodyStyle(),
                                        color = FcColors.warmAccent,
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
