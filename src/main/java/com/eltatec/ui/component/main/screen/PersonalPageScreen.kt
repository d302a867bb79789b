/*
 * Builds a user's personal page. It has a ribbon row with a page-switching dropdown and per-page
 * action menus, and a body that animates between the overview, wiki and channels pages. The ribbon
 * and the body each read the current page from model.personalPages.currentIndex with the viewed
 * user and the viewer's code, so a selectIndex call from the ribbon menu changes what the body
 * shows. The wiki ribbon builds its speech playlist off the main thread, and only while the wiki
 * page is current. The channels page shows a summary sentence with highlighted parts, then
 * dotted-leader rows whose counts are compact on screen but spoken as full integers.
 */
package com.eltatec.ui.component.main.screen

import android.icu.text.CompactDecimalFormat
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.displaySorted
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.media.LocalSpeechOutput
import com.dalbenex.eltatec.ui.component.common.media.WikiPlaylist
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PersonalPageIndex
import com.dalbenex.eltatec.ui.component.main.PersonalPageState
import com.dalbenex.eltatec.ui.component.main.bottomsheet.ChannelSelectionSheet
import com.dalbenex.eltatec.ui.component.main.deleteWikiSection
import com.dalbenex.eltatec.ui.component.main.isWideLayout
import com.dalbenex.eltatec.ui.component.main.layout.NavigationRibbonMenuAnchor
import com.dalbenex.eltatec.ui.component.main.readableSideInset
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.fcBackgroudColor
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.NavigationRibbonIconButton
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.NumberFormat
import java.util.Locale

/**
 * Draws the ribbon for the page of userCode, with its page menu and the action menu for the
 * current page. Actions that edit content appear only when the viewed code equals the signed-in
 * user's code. The opt-in covers ModalBottomSheet, which opens the channel selection sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonalPageRibbon(
    userCode: String,
    model: MainViewModel = viewModel(),
) {
    // The looked-up user may be null; the encyclopedia then falls back to an empty list, and the
    // overview actions receive the null as is.
    val user = model.getUser(userCode)
    val isSelf = userCode == model.observableUser.userCode
    val pages = model.personalPages
    // currentIndex and availableIndexes both depend on the viewed user and the viewer's code. The
    // menu lists availableIndexes and puts a check beside currentIndex.
    val currentIndex = pages.currentIndex(user, model.observableUser.userCode)
    val availableIndexes = pages.availableIndexes(user, model.observableUser.userCode)
    val encyclopedia = user?.personalEncyclopedia ?: emptyList()
    // This one sorted list feeds both the speech playlist and the lookup of the open section
    // below.
    val wikiSections = encyclopedia.displaySorted()
    val speechOut = LocalSpeechOutput.current
    val context = LocalContext.current
    // The speech playlist is only built while the wiki page is shown
    val speakablePlaylist = if (currentIndex == PersonalPageIndex.Wiki) {
        // Keying on userCode, the sections and the speech output restarts produceState whenever
        // any of them changes, so a playlist built for one user or section list is not kept for
        // another.
        key(userCode, wikiSections, speechOut) {
            // Until the background build finishes, the value stays empty with no download offer.
            // During that time the read-aloud and download items are hidden.
            produceState(WikiPlaylist.Available(emptyList(), offersDownload = false)) {
                // personalPageWikiAvailable runs on Dispatchers.Default to keep the main thread
                // free, and its result replaces the initial value.
                value = withContext(Dispatchers.Default) {
                    personalPageWikiAvailable(wikiSections, speechOut, context)
                }
            }.value
        }
    } else {
        // On other pages a fixed empty playlist is used, so both wiki flags read false and no work
        // is started.
        WikiPlaylist.Available(emptyList(), offersDownload = false)
    }
    // This is true only once the built playlist has at least one item.
    val hasSpeakableWiki = speakablePlaylist.items.isNotEmpty()

    // Page specific actions are shown only where there is something to offer
    val showRibbon = currentIndex == PersonalPageIndex.Overview ||
        (
            currentIndex == PersonalPageIndex.Wiki &&
                (isSelf || hasSpeakableWiki || speakablePlaylist.offersDownload)
        ) ||
        (currentIndex == PersonalPageIndex.Channels && isSelf)

    // The keys reset the channel sheet flag to false whenever the viewer, the viewed user or the
    // page changes. Switching away from Channels therefore forgets a sheet that was open.
    var channelsMenuVisible by remember(model.observableUser.userCode, userCode, currentIndex) {
        mutableStateOf(false)
    }

    // Every available title is resolved here and handed to the anchor with the current label, so
    // the anchor knows all the texts it may show.
    val pageItems = availableIndexes.map { stringResource(pageTitleResId(it)) }
    // This is keyed on userCode only, so moving to another user's page closes the menu.
    var pageMenuExpanded by remember(userCode) { mutableStateOf(false) }

    Row(
        horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box anchors the dropdown to the menu anchor button.
        Box {
            val currentLabel = stringResource(pageTitleResId(currentIndex))
            NavigationRibbonMenuAnchor(
                currentLabel,
                onClick = { pageMenuExpanded = true },
                allTexts = pageItems,
            )
            FcDropdownMenu(
                expanded = pageMenuExpanded,
                onDismissRequest = { pageMenuExpanded = false },
            ) {
                // Each item calls selectIndex with the viewed user and the viewer's code, then
                // closes the menu. The changed index is then picked up by this ribbon and by
                // PersonalPageScreen.
                availableIndexes.forEach { index ->
                    FcDropdownMenuItem(
                        text = { Text(stringResource(pageTitleResId(index))) },
                        onClick = {
                            pages.selectIndex(user, model.observableUser.userCode, index)
                            pageMenuExpanded = false
                        },
                        leadingIcon = {
                            if (index == currentIndex) {
                                // The check icon only marks the current page, so it has no content
                                // description of its own.
                                Icon(Icons.Rounded.Check, contentDescription = null)
                            }
                        },
                    )
                }
            }
        }

        // Example: on Wiki for another user, with an empty playlist and no download offer,
        // showRibbon is false and no action button appears. On Channels for another user it is
        // also false, while Overview always shows its actions.
        if (showRibbon) {
            // Keying on the user and the page throws away the menu flags remembered below when
            // either one changes. A half-armed delete confirmation cannot carry over this way.
            key(userCode, currentIndex) {
                when (currentIndex) {
                    PersonalPageIndex.Overview -> {
                        // The viewer gets profile actions on their own page and contact actions on
                        // anyone else's.
                        if (isSelf) {
                            ProfileRibbonActions()
                        } else {
                            ContactRibbonActions(user)
                        }
                    }
                    PersonalPageIndex.Wiki -> {
                        // While this menu is open, the trigger button is drawn at half alpha.
                        val showWikiControls = remember { mutableStateOf(false) }
                        Box {
                            NavigationRibbonIconButton(
                                icon = Icons.Rounded.DragHandle,
                                contentDescription = stringResource(R.string.menu),
                                onClick = { showWikiControls.value = true },
                                alpha = if (showWikiControls.value) 0.5f else 1f,
                            )
                            // Section currently opened on this user's wiki, if any
                            val openSection = pages.wikiOpenSections[userCode]?.let { id ->
                                wikiSections.firstOrNull { it.id == id }
                            }
                            // Deleting takes two steps. The first tap only arms this flag, which
                            // adds a confirm item, and closing the menu disarms it again.
                            val confirmDelete = remember { mutableStateOf(false) }
                            FcDropdownMenu(
                                expanded = showWikiControls.value,
                                onDismissRequest = {
                                    showWikiControls.value = false
                                    confirmDelete.value = false
                                },
                            ) {
                                // Read aloud appears only when the background build produced
                                // items. That same playlist is then passed to the model for
                                // playback.
                                if (hasSpeakableWiki) {
                                    FcDropdownMenuItem(
                                        text = { Text(stringResource(R.string.wiki_read_aloud)) },
                                        onClick = {
                                            showWikiControls.value = false
                                            model.playWikiPlaylist(context, speakablePlaylist)
                                        },
                                    )
                                }
                                // When the speech output offers a voice download, this item
                                // launches that output's intent with the current context.
                                if (speakablePlaylist.offersDownload) {
                                    FcDropdownMenuItem(
                                        text = { Text(stringResource(R.string.wiki_download_voice)) },
                                        onClick = {
                                            showWikiControls.value = false
                                            speechOut.launchIntent(context)
                                        },
                                    )
                                }
                                // Edit, add-paragraph and delete need both the viewer's own wiki
                                // and an open section. openSection is found by the id stored for
                                // this user in wikiOpenSections, so an id that is no longer among
                                // the sections gives null and hides these items.
                                if (isSelf && openSection != null) {
                                    FcDropdownMenuItem(
                                        text = { Text(stringResource(R.string.wiki_edit_section)) },
                                        onClick = {
                                            showWikiControls.value = false
                                            pages.editWikiSection(openSection)
                                        },
                                    )
                                    // The open section's add sheet opens (PersonalWikiScreen reads
                                    // wikiAddParagraphTo).
                                    FcDropdownMenuItem(
                                        text = { Text(stringResource(R.string.wiki_edit_add_paragraph)) },
                                        onClick = { AccessibilityActionOwner(pages, 11, openSection, showWikiControls)() },
                                    )
                                    // This item only arms the confirmation and leaves the menu
                                    // open, so the confirm item can appear just below it.
                                    FcDropdownMenuItem(
                                        text = { Text(stringResource(R.string.wiki_delete_section)) },
                                        onClick = { confirmDelete.value = true },
                                    )
                                    // Confirming closes the menu, disarms the flag and deletes the
                                    // open section through pages with the user code and the model.
                                    if (confirmDelete.value) {
                                        FcDropdownMenuItem(
                                            text = { Text(stringResource(R.string.wiki_confirm_delete)) },
                                            onClick = {
                                                showWikiControls.value = false
                                                confirmDelete.value = false
                                                pages.deleteWikiSection(userCode, model, openSection)
                                            },
                                        )
                                    }
                                }
                                // This is the reverse of the condition above: on their own wiki
                                // the viewer sees either the section tools or this add item, never
                                // both.
                                if (isSelf && openSection == null) {
                                    FcDropdownMenuItem(
                                        text = { Text(stringResource(R.string.wiki_add_section)) },
                                        onClick = {
                                            showWikiControls.value = false
                                            pages.addWikiSection()
                                        },
                                    )
                                }
                            }
                        }
                    }
                    // The Channels menu has a single item. It sets channelsMenuVisible, which is
                    // declared outside the keyed block, and that opens the sheet below.
                    PersonalPageIndex.Channels -> {
                        val showChannelsMenu = remember { mutableStateOf(false) }
                        Box {
                            NavigationRibbonIconButton(
                                icon = Icons.Rounded.DragHandle,
                                contentDescription = stringResource(R.string.menu),
                                onClick = { showChannelsMenu.value = true },
                                alpha = if (showChannelsMenu.value) 0.5f else 1f,
                            )
                            FcDropdownMenu(
                                expanded = showChannelsMenu.value,
                                onDismissRequest = { showChannelsMenu.value = false },
                            ) {
                                FcDropdownMenuItem(
                                    text = { Text(stringResource(R.string.select_channels)) },
                                    onClick = {
                                        showChannelsMenu.value = false
                                        channelsMenuVisible = true
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The sheet checks isSelf and the page again rather than relying only on the flag, so it never
    // opens on another user's page or on another page.
    if (channelsMenuVisible && isSelf && currentIndex == PersonalPageIndex.Channels) {
        // skipPartiallyExpanded makes the sheet open fully. The sheet has no drag handle and uses
        // the app background colour.
        ModalBottomSheet(
            onDismissRequest = { channelsMenuVisible = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = fcBackgroudColor,
            dragHandle = null,
        ) {
            // The content takes 95% of the height, and imePadding lifts it above the on-screen
            // keyboard.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.95f)
                    .imePadding(),
            ) {
                // The selection sheet gets the same model, and it closes by clearing the same flag
                // the sheet's own dismiss clears.
                ChannelSelectionSheet(
                    onDismiss = { channelsMenuVisible = false },
                    mainViewModel = model,
                )
            }
        }
    }
}

/**
 * Shows the body of the current personal page, animating between pages. It computes currentIndex
 * the same way as PersonalPageRibbon, so the body always matches the ribbon's selection.
 */
@Composable
fun PersonalPageScreen(
    userCode: String,
    model: MainViewModel = viewModel(),
) {
    val user = model.getUser(userCode)
    val currentIndex = model.personalPages.currentIndex(user, model.observableUser.userCode)

    // contentKey is the index itself, so each page counts as separate content and a page change
    // plays the blur-replace transition. initialScale 1f means the incoming page starts unscaled.
    BlurReplaceAnimatedContent(
        targetState = currentIndex,
        modifier = Modifier.fillMaxSize(),
        label = "PersonalPageIndex",
        contentKey = { it },
        animationSpec = FcMotion.springSpec(FcMotion.Movement.Small),
        initialScale = 1f,
        contentModifier = Modifier.fillMaxSize(),
    ) { page ->
        when (page) {
            PersonalPageIndex.Overview -> {
                // Only the viewer's own page shows ProfileScreen, which reads from the model
                // alone. Other users' overviews need getUser to have returned a user.
                if (userCode == model.observableUser.userCode) {
                    ProfileScreen(model)
                } else {
                    ContactScreen(user!!)
                }
            }
            PersonalPageIndex.Wiki -> {
                // The wiki screen receives the code rather than the user object and looks up what
                // it needs through the model.
                PersonalWikiScreen(userCode, model)
            }
            PersonalPageIndex.Channels -> {
                // The channels page also needs a non-null user from getUser here.
                PersonalChannelsScreen(
                    user = user!!,
                    model = model,
                )
            }
        }
    }
}

/**
 * Lists a user's channels under a gradient header, ordered by descending influence. For the
 * signed-in user it uses the model's selfChannelListAll; for others it uses user.channels.
 * sortedByDescending is stable, so channels with equal influence keep their source order.
 */
@Composable
fun PersonalChannelsScreen(
    user: User,
    model: MainViewModel,
) {
    val isSelf = user.userCode == model.observableUser.userCode
    val channels = (if (isSelf) model.selfChannelListAll else user.channels)
        .sortedByDescending { it.influence }

    // The content lambda receives the header height. Adding it to the top padding starts the list
    // below the header, and the bottom padding adds the visible drawer height so the last row is
    // not covered.
    ScreenWithGradientHeader(
        12.dp,
        header = { Text(stringResource(R.string.channels)) },
    ) { headerHeight ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = readableSideInset(FcSpacing.loose),
                    top = FcSpacing.loose + headerHeight,
                    end = readableSideInset(FcSpacing.loose),
                    bottom = FcSpacing.loose + drawerVisibleHeight(),
                ),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
            horizontalAlignment = Alignment.Start,
        ) {
            // The count given to the summary is the size of the list actually shown, so for the
            // viewer it counts selfChannelListAll.
            PersonalChannelsSummary(user = user, isSelf = isSelf, channelCount = channels.size)
            Column {
                // Spacing goes only between rows. With three channels, row 0 gets only bottom
                // padding, row 1 gets both and row 2 gets only top padding; a single channel gets
                // none.
                channels.forEachIndexed { index, channel ->
                    PersonalChannelRow(
                        channel = channel,
                        topPadding = if (index > 0) FcSpacing.extraLine else 0.dp,
                        bottomPadding = if (index < channels.lastIndex) FcSpacing.extraLine else 0.dp,
                        onClick = { model.openChannel(user, channel) },
                    )
                }
            }
        }
    }
}

/**
 * Builds the channel summary sentence from a format string, which differs for the viewer and for
 * other users. Parts wrapped in "**" markers are drawn in full onBackground, and the rest at 60%
 * alpha.
 */
@Composable
fun PersonalChannelsSummary(
    user: User,
    isSelf: Boolean,
    channelCount: Int,
) {
    val onBackground = MaterialTheme.colorScheme.onBackground
    // The count is passed twice: once to pick the plural form and once as that form's format
    // argument.
    val channelsCountText = pluralStringResource(
        R.plurals.n_channels,
        channelCount,
        channelCount,
    )

    val summaryString = stringResource(
        if (isSelf) R.string.profile_channels_summary_format_self else R.string.personal_channels_summary_format_other,
    )
    // A null creation count is shown as 0.
    val creationCount = formatCompactCount(user.creationCount ?: 0)
    val influenceCount = formatCompactCount(user.influence)
    val userName = user.nickname
    // Every value that shapes the text is a key, colour included, so the annotated string is
    // rebuilt only when one of them changes.
    val statsText = remember(
        summaryString,
        channelsCountText,
        creationCount,
        influenceCount,
        userName,
        onBackground,
    ) {
        val formatArgs = arrayOf(
            channelsCountText,
            creationCount,
            influenceCount,
            user.nickname,
        )
        // Segments between "**" markers are highlighted
        buildAnnotatedString {
            // Example: "A**%1$s**B" splits into "A", "%1$s" and "B", and only index 1 is styled.
            // Each segment is formatted on its own with the whole argument array, so segments must
            // use positional specifiers such as %3$s to reach later arguments.
            summaryString.split("**").forEachIndexed { index, segment ->
                val start = length
                append(String.format(Locale.getDefault(), segment, *formatArgs))
                // start is the length before the append, so the span covers exactly the text this
                // segment added.
                if (index % 2 == 1) {
                    addStyle(
                        SpanStyle(color = onBackground),
                        start,
                        length,
                    )
                }
            }
        }
    }

    // The plain parts take this 60% alpha colour, and the highlight spans override it with the
    // opaque colour.
    Text(
        text = statsText,
        modifier = Modifier.fillMaxWidth(),
        color = onBackground.copy(alpha = 0.6f),
        style = textStyle(FcTextStyle.LARGE),
    )
}

/**
 * Draws one channel: its name, a dotted leader and its compact influence, followed by optional
 * square and planet rows. The whole row is clickable and dims to half alpha while pressed, with no
 * ripple.
 */
@Composable
@JvmName("PersonalChannelRow")
fun PersonalChannelRow(
    channel: Channel,
    topPadding: Dp,
    bottomPadding: Dp,
    onClick: () -> Unit,
) {
    // The same interaction source is passed to clickable, so its pressed state drives the alpha
    // below.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState().value
    val onBackground = MaterialTheme.colorScheme.onBackground
    val contributionsContentDescription = stringResource(R.string.common_contribution)
    // Spoken counts use full integer formatting while visible counts are compact. For example,
    // 12345 might show as "12K" in an English locale but be read as "12,345".
    val paddedInfluenceFormat = NumberFormat.getIntegerInstance()
    // In a wide layout the name may take two thirds of the row instead of half.
    val centeredLayout = isWideLayout()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (pressed) 0.5f else 1f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(top = topPadding, bottom = bottomPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val channelTitleStyle = MaterialTheme.typography.bodyLarge
            .copy(
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            )
        // The merged semantics give one spoken description for the title line. The child texts
        // clear their own semantics, so nothing in the line is read twice.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) {
                    contentDescription = "${channel.channelName}, $contributionsContentDescription " +
                        paddedInfluenceFormat.format(channel.influence)
                },
        ) {
            // Example: with maxWidth 360.dp the name is capped at 180.dp, and in a wide layout
            // with 600.dp it is capped at 400.dp.
            val dotLeaderMaxWidth = if (centeredLayout) {
                maxWidth * 2 / 3
            } else {
                maxWidth / 2
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The name stays on one line, and a marquee scrolls names that are longer than the
                // cap.
                Text(
                    text = channel.channelName,
                    modifier = Modifier
                        .alignByBaseline()
                        .widthIn(max = dotLeaderMaxWidth)
                        .basicMarquee()
                        .clearAndSetSemantics {},
                    color = onBackground,
                    maxLines = 1,
                    style = channelTitleStyle,
                )
                // The leader takes whatever width remains. Aligning its bottom edge to the texts'
                // baseline places the dots on the line the text sits on.
                DottedLine(
                    Modifier
                        .weight(1f)
                        .alignBy { it.measuredHeight }
                        .padding(horizontal = FcSpacing.gridSeam),
                )
                // The "tnum" feature gives tabular digits, so counts keep the same digit widths
                // from row to row.
                Text(
                    text = formatCompactCount(channel.influence),
                    modifier = Modifier
                        .alignByBaseline()
                        .clearAndSetSemantics {},
                    color = onBackground,
                    style = channelTitleStyle.copy(
                        fontFeatureSettings = "tnum",
                        fontWeight = FontWeight.Normal,
                    ),
                )
            }
        }

        // A square row appears only when that influence is present and non-zero.
        channel.squareInfluence
            ?.takeIf { it != 0 }
            ?.let { PersonalChannelPlaceRow(label = stringResource(R.string.square), count = it) }

        // The same rule applies to the planet row.
        channel.planetInfluence
            ?.takeIf { it != 0 }
            ?.let { PersonalChannelPlaceRow(label = stringResource(R.string.planet), count = it) }
    }
}

/**
 * Draws one secondary label-and-count row at 60% alpha. The whole row replaces its children's
 * semantics with one description that uses the full integer count.
 */
@Composable
fun PersonalChannelPlaceRow(
    label: String,
    count: Int,
) {
    val onBackground = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
    val contributionLabel = stringResource(R.string.common_contribution)
    // NumberFormat.getIntegerInstance formats the spoken count in full for the current default
    // locale.
    val contentDescription = "$label, $contributionLabel ${NumberFormat.getIntegerInstance().format(count)}"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clearAndSetSemantics { this.contentDescription = contentDescription },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.alignByBaseline(),
            color = onBackground,
            style = MaterialTheme.typography.bodyLarge,
        )
        DottedLine(
            Modifier
                .weight(1f)
                .alignBy { it.measuredHeight }
                .padding(horizontal = FcSpacing.gridSeam),
        )
        Text(
            text = formatCompactCount(count),
            modifier = Modifier.alignByBaseline(),
            color = onBackground,
            style = MaterialTheme.typography.bodyLarge.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/**
 * Maps each page to its title string. The when is exhaustive, so adding a page index requires a
 * title here.
 */
fun pageTitleResId(index: PersonalPageIndex): Int = when (index) {
    PersonalPageIndex.Overview -> R.string.personal_page_overview
    PersonalPageIndex.Wiki -> R.string.wiki
    PersonalPageIndex.Channels -> R.string.channels
}

/**
 * Formats a count in the short compact style of the default locale. A new formatter is created on
 * each call.
 */
fun formatCompactCount(value: Int): String =
    CompactDecimalFormat
        .getInstance(Locale.getDefault(), CompactDecimalFormat.CompactStyle.SHORT)
        .format(value)
