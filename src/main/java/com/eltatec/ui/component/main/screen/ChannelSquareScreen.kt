/*
 * Renders a channel's screen: ChannelSquareScreen selects the channel in MainViewModel, reads the
 * channel's current ChannelPageIndex, and swaps page content with a blur transition, fading the
 * background to transparent on the PLANET page. ChannelOverview builds its data from the cached
 * content list for the channel's key, falling back to view-model lookups and then to empty
 * defaults, so it can render before the list arrives. It lays out the name, author byline, intro,
 * count rows with dotted leaders and an editable interest score. That score is committed through
 * commitInterestScore when the field loses focus or Done is pressed, which clamps and reformats
 * the text, sends the update and asks for the channel to be filled again.
 * ChannelSquareRibbonActions offers a dropdown that switches between the channel's pages.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.ChannelPageIndex
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.layout.NavigationRibbonMenuAnchor
import com.dalbenex.eltatec.ui.component.main.readableWidth
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Vertical gap between the channel name and the author byline.
 */
internal val smallGap = 4.dp

/**
 * Each value is resolved in a fixed order of precedence: the cached content-list response, then
 * the view model's own lookup for the channel code, then an empty default.
 */
@Composable
@JvmName("ChannelOverview_rAjV9yQ")
internal fun ChannelOverview(
    mainViewModel: MainViewModel,
    topPadding: Dp,
    channelCode: String,
) {
    val contentListKey = mainViewModel.contentListKeyFor(channelCode)
    val contentListState by mainViewModel.unifiedContentService.store.lists
        .collectAsState()
    // A missing map entry or a null response both give a null contentList, and every fallback
    // below then applies.
    val contentList = contentListState[contentListKey]?.response
    // Example: with no list loaded and channelFor returning null, the screen shows a Channel
    // carrying only the channel code, so the name row and intro are skipped.
    val channel = contentList?.channel ?: mainViewModel.channelFor(channelCode) ?: Channel(channelCode = channelCode)
    val sysUser = contentList?.sysUser ?: mainViewModel.sysUserFor(channelCode) ?: User()
    // Prefers the system user's nickname when it is non-blank, pairing it with that user's trimmed
    // code. Otherwise it uses the channel owner's nickname with the channel's user code. A blank
    // code becomes null, which makes the byline unclickable. If both nicknames are blank, the
    // result is null and no byline is drawn.
    val author = remember(sysUser.nickname, sysUser.userCode, channel.ownerNickname, channel.userCode) {
        val sysUserNick = sysUser.nickname?.takeIf { it.isNotBlank() }
        if (sysUserNick != null) {
            ChannelAuthorPresentation(
                nickname = sysUserNick,
                userCode = sysUser.userCode?.trim()?.takeIf { it.isNotBlank() },
            )
        } else {
            val channelNick = channel.ownerNickname.orEmpty()
            if (channelNick.isNotBlank()) {
                ChannelAuthorPresentation(
                    nickname = channelNick,
                    userCode = channel.userCode?.trim()?.takeIf { it.isNotBlank() },
                )
            } else {
                null
            }
        }
    }
    val focusManager = LocalFocusManager.current
    // The first square item's channel score wins over the channel's own score, and 1.0 is used
    // when neither is present.
    val interestScore = contentList?.squareContent?.firstOrNull()?.channelInterestScore
        ?: channel.interestScore
        ?: 1.0
    // The text state is rebuilt only when the channel code or the resolved score changes. Typed
    // text therefore survives ordinary recomposition, but it is replaced once a refill brings back
    // a different score.
    val scoreText = remember(channel.channelCode, interestScore) {
        mutableStateOf(formatScore(interestScore))
    }
    // Remembers the previous focus state so that only a real focused-to-unfocused change commits
    // the score. A callback reporting "unfocused" without earlier focus does nothing.
    var isInterestFocused by remember { mutableStateOf(false) }

    // A tap anywhere on the background clears focus without a ripple. Through onFocusChanged, that
    // commits a pending score edit.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { focusManager.clearFocus() }
            .padding(top = topPadding, bottom = drawerVisibleHeight())
            .padding(FcSpacing.loose)
            .readableWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This spacer and the one at the end share the free height equally, so the block sits
        // vertically centred.
        Spacer(Modifier.weight(1f))
        Column(
            verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier.padding(bottom = FcSpacing.loose),
                verticalArrangement = Arrangement.spacedBy(FcSpacing.extraLine),
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(smallGap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The name row is omitted when the name is blank.
                    if (channel.channelName.isNotBlank()) {
                        Text(
                            text = channel.channelName,
                            style = FcTextStyle.LARGE.textStyle(),
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                    }
                    // During the fade, the outgoing byline is compared with the current author and
                    // gets isCurrent = false, so only the byline being faded in stays clickable.
                    author?.let { currentAuthor ->
                        ChannelOverviewAnimatedValue(
                            targetState = currentAuthor,
                            label = "channelAuthor",
                        ) { presentation ->
                            ChannelOverviewByline(
                                presentation = presentation,
                                isCurrent = presentation == author,
                                onAuthorClick = mainViewModel::searchUser,
                            )
                        }
                    }
                }
                // The intro is shown only when it is non-null and non-blank, and it crossfades
                // when the text changes.
                channel.channelIntro
                    ?.takeIf { it.isNotBlank() }
                    ?.let { intro ->
                        ChannelOverviewAnimatedValue(
                            targetState = intro,
                            label = "channelIntro",
                        ) { value ->
                            Text(
                                text = value,
                                style = overviewBodyStyle(),
                                color = MaterialTheme.colorScheme.onBackground,
                            )
                        }
                    }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(FcSpacing.extraLine),
                horizontalAlignment = Alignment.Start,
            ) {
                Box {
                    // Without a channel creation count, the row shows how many square items the
                    // list holds, and 0 when no list is loaded.
                    OverviewStatRow(
                        stringResource(R.string.indexOverviewCreationCount),
                        (
                            channel.creationCount
                                ?: contentList?.squareContent?.size
                                ?: 0
                            ).toString(),
                        emphasized = true,
                        secondary = false,
                    )
                }

                // Square and planet breakdown of the creation count shown above it.
                ChannelPlaceRows(
                    squareCount = channel.squareCreationCount,
                    planetCount = channel.planetCreationCount,
                )
                Box {
                    OverviewStatRow(
                        stringResource(R.string.indexOverviewInfluence),
                        channel.influence.toString(),
                        emphasized = true,
                        secondary = false,
                    )
                }

                // Same breakdown for influence; each null count is shown as 0.
                ChannelPlaceRows(
                    squareCount = channel.squareInfluence,
                    planetCount = channel.planetInfluence,
                )
                // Built like OverviewStatRow, except that the value is an editable field instead
                // of a text.
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = stringResource(R.string.indexChannelInterestScore),
                        style = overviewBodyStyle(),
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    DottedLine(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = FcSpacing.gridSeam, vertical = FcSpacing.gridSeam)
                    )
                    // The decimal keyboard does not stop other characters from being typed, so the
                    // text is checked only when it is committed.
                    BasicTextField(
                        value = scoreText.value,
                        onValueChange = { scoreText.value = it },
                        modifier = Modifier
                            .width(92.dp)
                            .onFocusChanged { focusState ->
                                // Leaving the field commits the edited score
                                if (isInterestFocused && !focusState.isFocused) {
                                    // Passes the score resolved in this composition, which is
                                    // restored if the typed text does not parse.
                                    commitInterestScore(interestScore, mainViewModel, channel, scoreText)
                                }
                                isInterestFocused = focusState.isFocused
                            },
                        textStyle = overviewBodyStyle().copy(
                            color = FcColors.vermilion,
                            fontFamily = fontFamilySimplifedChinese,
                            textAlign = TextAlign.End,
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Decimal,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                commitInterestScore(interestScore, mainViewModel, channel, scoreText)
                                focusManager.clearFocus()
                            }
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(FcColors.vermilion),
                    )
                }
            }
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Crossfades whenever targetState changes by equality. During the transition, content is called
 * with both the old and the new value, so callers must render from the lambda's argument.
 */
@Composable
private fun <T> ChannelOverviewAnimatedValue(
    targetState: T,
    label: String,
    content: @Composable (T) -> Unit,
) {
    AnimatedContent(
        targetState = targetState,
        transitionSpec = {
            fadeIn() togetherWith fadeOut()
        },
        contentAlignment = Alignment.CenterStart,
        label = label,
    ) { value ->
        content(value)
    }
}

/**
 * The byline becomes clickable only when the presentation carries a user code. The click passes
 * that code to onAuthorClick.
 */
@Composable
internal fun ChannelOverviewByline(
    presentation: ChannelAuthorPresentation,
    isCurrent: Boolean = true,
    onAuthorClick: (String) -> Unit,
) {
    // The prefix string serves only as the accessibility description of the clickable byline; the
    // suffix string is the visible text.
    val description = stringResource(R.string.indexChannelAuthorPrefix, presentation.nickname)
    val byline = stringResource(R.string.indexChannelAuthorSuffix, presentation.nickname)
    val accentColor = MaterialTheme.colorScheme.onBackground
    // The whole byline is drawn at 60% alpha, and this span restores full accent colour on the
    // nickname's first occurrence. If the formatted string does not contain the nickname, indexOf
    // returns -1 and no span is added.
    val bylineText = remember(byline, presentation.nickname, accentColor) {
        buildAnnotatedString {
            append(byline)
            // Highlight the nickname where it appears in the byline
            val nicknameStart = byline.indexOf(presentation.nickname)
            if (nicknameStart >= 0) {
                addStyle(
                    style = SpanStyle(color = accentColor),
                    start = nicknameStart,
                    end = nicknameStart + presentation.nickname.length,
                )
            }
        }
    }
    // Without a user code, the plain Modifier adds neither the click nor the description.
    Text(
        text = bylineText,
        modifier = presentation.userCode
            ?.let { userCode ->
                Modifier
                    .semantics { contentDescription = description }
                    .clickable(
                        enabled = isCurrent,
                        role = Role.Button,
                    ) { onAuthorClick(userCode) }
            }
            ?: Modifier,
        style = overviewBodyStyle().copy(fontFamily = fontFamilySimplifedChinese),
        color = accentColor.copy(alpha = 0.6f),
    )
}

/**
 * Emits two dimmed rows directly into the caller's layout, with no container of their own.
 */
@Composable
internal fun ChannelPlaceRows(squareCount: Int?, planetCount: Int?) {
    OverviewStatRow(
        stringResource(R.string.indexChannelCreationCountSquare),
        (squareCount ?: 0).toString(),
        emphasized = true,
        secondary = true,
    )
    OverviewStatRow(
        stringResource(R.string.indexChannelCreationCountPlanet),
        (planetCount ?: 0).toString(),
        emphasized = true,
        secondary = true,
    )
}

/**
 * The posts list is identified only by the content-list key, the same key ChannelOverview reads
 * its data from. No source pages are passed.
 */
@Composable
@JvmName("ChannelPosts_rAjV9yQ")
internal fun ChannelPosts(viewModel: MainViewModel, topPadding: Dp, channelCode: String) {
    val listKey = viewModel.contentListKeyFor(channelCode)
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DynamicLayoutView(
            sourcePages = emptyList(),
            onSquareClick = { viewModel.openSquare(it) },
            topPadding = topPadding,
            key = listKey,
        )
    }
}

/**
 * Takes the channel code from the shared view model instead of a parameter, so it follows whatever
 * channel the view model currently holds.
 */
@Composable
internal fun ChannelSquareRibbonActions() {
    val viewModel = viewModel<MainViewModel>()
    val channelCode = viewModel.channelCode
    val pageIndex = viewModel.channelPageIndex(channelCode)
    var overviewMenuExpanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The anchor shows the current page title and also receives all three page titles.
        OverviewIndexMenuAnchor(
            text = stringResource(pageIndex.titleRes),
            onClick = { overviewMenuExpanded = true },
            allTexts = listOf(
                stringResource(R.string.indexChannelSecondLevelTitle),
                stringResource(R.string.indexChannelThirdLevelTitle),
                stringResource(R.string.indexChannelPlanetTitle),
            ),
        )
        FcDropdownMenu(
            expanded = overviewMenuExpanded,
            onDismissRequest = { overviewMenuExpanded = false },
        ) {
            // Adds one item per ChannelPageIndex entry, with a check only beside the current page.
            // Choosing an item selects that page and closes the menu.
            ChannelPageIndex.entries.forEach { page ->
                FcDropdownMenuItem(
                    text = { Text(stringResource(page.titleRes)) },
                    onClick = {
                        viewModel.selectChannelPage(channelCode, page)
                        overviewMenuExpanded = false
                    },
                    leadingIcon = {
                        if (page == pageIndex) {
                            Icon(imageVector = Icons.Filled.Check, contentDescription = null)
                        }
                    },
                )
            }
        }
    }
}

@Composable
internal fun ChannelSquareScreen(channelCode: String) {
    val mainViewModel = viewModel<MainViewModel>()
    val cupSize = mainViewModel.squareCupSize
    // Re-selects the channel whenever the channel code or the cup size changes.
    LaunchedEffect(channelCode, cupSize) {
        mainViewModel.selectIndexChannel(channelCode, false)
    }
    val pageIndex = mainViewModel.channelPageIndex(channelCode)
    // On the PLANET page the background animates to fully transparent; every other page gets the
    // opaque background.
    val surfaceColor by animateColorAsState(
        targetValue = if (pageIndex == ChannelPageIndex.PLANET) {
            FcColors.background.copy(alpha = 0f)
        } else {
            FcColors.background
        },
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
        label = "channelPageBackground",
    )
    // The header slot is left empty. The content lambda receives the top padding the gradient
    // header reserves.
    ScreenWithGradientHeader(
        horizontalPadding = 12.dp,
        backgroundColor = surfaceColor,
        header = {},
    ) { topPadding ->
        BlurReplaceAnimatedContent(
            targetState = pageIndex,
            label = "channelPage",
            initialScale = 1f,
        ) { page ->
            ChannelPageContent(page, mainViewModel, topPadding, channelCode)
        }
    }
}

/**
 * This value sets both the dotted line's height and the stroke width of its dashes.
 */
internal val dottedLineHeight = 1.5.dp

/**
 * Draws 4dp dashes separated by 4dp gaps along the vertical centre. A dash is started at every x
 * below the width, so the last dash can extend up to 4dp past the right edge. Example: at a width
 * of 26dp, dashes start at 0, 8, 16 and 24dp, and the last one ends at 28dp.
 */
@Composable
fun DottedLine(modifier: Modifier = Modifier) {
    val color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.25f)
    Canvas(modifier = modifier.height(dottedLineHeight)) {
        val dashWidth = 4.dp.toPx()
        val gap = 4.dp.toPx()
        val y = size.height / 2
        var x = 0f
        while (x < size.width) {
            drawLine(
                color = color,
                start = Offset(x, y),
                end = Offset(x + dashWidth, y),
                strokeWidth = size.height,
            )
            x += dashWidth + gap
        }
    }
}

@Composable
fun OverviewIndexMenuAnchor(
    text: String,
    onClick: () -> Unit,
    allTexts: List<String>,
) {
    NavigationRibbonMenuAnchor(
        text = text,
        onClick = onClick,
        modifier = Modifier.padding(vertical = FcSpacing.gridSeam),
        allTexts = allTexts,
    )
}

/**
 * "Secondary" dims the label to 60% alpha. "Emphasized" crossfades the value when it changes;
 * otherwise the value is swapped without animation.
 */
@Composable
fun OverviewStatRow(
    label: String,
    value: String,
    emphasized: Boolean = false,
    secondary: Boolean = false,
) {
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = label,
            style = overviewBodyStyle(),
            color = MaterialTheme.colorScheme.onBackground.copy(
                alpha = if (secondary) 0.6f else 1f,
            ),
        )
        DottedLine(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = FcSpacing.gridSeam, vertical = FcSpacing.gridSeam)
        )
        if (emphasized) {
            ChannelOverviewAnimatedValue(
                targetState = value,
                label = "channelStatValue",
            ) { animatedValue ->
                Text(
                    text = animatedValue,
                    style = FcTextStyle.BOLD.textStyle(),
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }
        } else {
            Text(
                text = value,
                style = FcTextStyle.BOLD.textStyle(),
                color = MaterialTheme.colorScheme.onBackground,
            )
        }
    }
}

/**
 * Text that does not parse as a Double, such as an empty field, is reset to the formatted current
 * score and nothing is sent. Otherwise the value is clamped to 0..999999.99, shown reformatted and
 * sent. Examples: "-5" becomes 0 and is shown as "0"; "1234567" is sent as 999999.99.
 */
internal fun commitInterestScore(
    currentScore: Double,
    viewModel: MainViewModel,
    channel: Channel,
    scoreText: MutableState<String>,
) {
    val newScore = scoreText.value.toDoubleOrNull()
    if (newScore == null) {
        scoreText.value = formatScore(currentScore)
        return
    }
    val clampedScore = newScore.coerceIn(0.0, 999999.99)
    scoreText.value = formatScore(clampedScore)
    viewModel.squareService.updateInterest(channel.channelCode, clampedScore)
    // The list is fetched again, so the score the field falls back to is the one just sent.
    viewModel.requestChannelFill(channel.channelCode, false)
}

/**
 * Going through Double.toString keeps the decimal digits as written, before rounding half-up to
 * two places. Example: 2.345 becomes "2.345", which rounds to 2.35, whereas the binary value of
 * 2.345 lies just below it. Trailing zeros are stripped, and toPlainString avoids exponent
 * notation: 100.0 rounds to 100.00, strips to 1E+2 and prints as "100". A zero result prints as
 * "0".
 */
private fun formatScore(score: Double): String =
    BigDecimal(score.toString())
        .setScale(2, RoundingMode.HALF_UP)
        .let { normalized ->
            if (normalized.signum() == 0) BigDecimal.ZERO else normalized.stripTrailingZeros()
        }
        .toPlainString()

/**
 * Title resource for each page, used for both the menu items and the anchor text. The when
 * expression covers all three entries, so a new entry must be added here.
 */
internal val ChannelPageIndex.titleRes: Int
    get() = when (this) {
        ChannelPageIndex.OVERVIEW -> R.string.indexChannelSecondLevelTitle
        ChannelPageIndex.POSTS -> R.string.indexChannelThirdLevelTitle
        ChannelPageIndex.PLANET -> R.string.indexChannelPlanetTitle
    }

/**
 * Shared body text style for labels, intro, byline and the score field.
 */
@Composable
fun overviewBodyStyle() = FcTextStyle.NORMAL.textStyle()
