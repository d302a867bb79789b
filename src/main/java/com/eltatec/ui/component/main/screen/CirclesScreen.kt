/*
 * Builds the Circles screen, which holds a dropdown that picks a tab and a body that shows the
 * contacts, groups or robots of that tab in adaptive avatar grids. CirclesIndexMenu writes the
 * chosen label into MainViewModel.circlesSelectedMenu, and ContactsView reads that same field to
 * choose the content to show. The two sides match by comparing the label strings, so both must
 * resolve the same string resources. Taps on group cells go through MainViewModel to open the chat
 * and clear the highlight, and then report a ChatPresentationState back to CirclesBody.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.dalbenex.eltatec.utils.RetryingAvatarImage
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.ScrollTransitionContainer
import com.dalbenex.eltatec.ui.component.common.rememberStaggeredAppearanceReveal
import com.dalbenex.eltatec.ui.component.common.rememberVerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.RelationshipUserOrder
import com.dalbenex.eltatec.ui.component.main.layout.NavigationRibbonMenuAnchor
import com.dalbenex.eltatec.ui.component.main.screen.ContactAvatarGridItem
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.ListItemDivider
import kotlinx.coroutines.delay

/**
 * Lays out the selected Circles tab under a top gap and sends chat-state changes from cells to the
 * shared MainViewModel.
 */
@Composable
@JvmName("CirclesBody__orJrPs")
fun CirclesBody(
    drawerVisibleHeight: Dp,
    mainViewModel: MainViewModel = viewModel(LocalContext.current as ViewModelStoreOwner),
) {
    // The cast throws if the hosting context is not a MainActivity, so this screen can only run
    // inside that activity.
    val context = LocalContext.current as MainActivity
    val chatViewModel: ChatViewModel = viewModel(LocalContext.current as ViewModelStoreOwner)
    val ctx = LocalContext.current

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Leaves an empty band as tall as drawerVisibleHeight so the grid starts below the visible
        // part of the drawer.
        Spacer(Modifier.height(drawerVisibleHeight))
        ContactsView(
            context,
            mainViewModel.contactItems,
            onMenuSelected = { menu ->
                mainViewModel.circlesSelectedMenu = menu.orEmpty()
            },
            onChatState = { new ->
                // The partner's highlight is cleared before the chat presentation changes.
                mainViewModel.clearHighlightedContact(new.group?.groupCode ?: new.contactUser.userCode)
                mainViewModel.updatePresentationState(new)
            },
        )
    }
}

/**
 * Ribbon anchor plus dropdown that selects the Circles tab; the selection lives in local state and
 * is mirrored into mainViewModel.circlesSelectedMenu.
 */
@Composable
internal fun CirclesIndexMenu(
    mainViewModel: MainViewModel,
) {
    val context = LocalContext.current
    var expanded by remember { mutableStateOf(false) }
    var pendingSelection by remember { mutableStateOf<String?>(null) }
    // These labels are compared by value with the stringResource labels in ContactsView, so both
    // must come from the same resource IDs.
    val allLabel = context.getString(R.string.circles_all)
    val friendLabel = context.getString(R.string.friends)
    val recommendedLabel = context.getString(R.string.circles_recommended_circle)
    val botLabel = context.getString(R.string.circles_bot)
    // Starts on the "all" label whenever this menu enters composition, and the effect below then
    // writes it to the view model.
    var selectionLabel by remember { mutableStateOf(allLabel) }
    val menuLabels = buildList {
        add(allLabel)
        add(friendLabel)
        add(recommendedLabel)
        // The bot entry appears only while some contact is a robot, or while it is the current
        // selection, so an active bot tab is never dropped from the list.
        if (mainViewModel.contactItems.any { it.isRobot } || selectionLabel == botLabel) {
            add(botLabel)
        }
    }

    // Applies a tap 75 ms later, after expanded has already gone false; resetting to null restarts
    // this effect, which then returns at once.
    LaunchedEffect(pendingSelection) {
        val selected = pendingSelection ?: return@LaunchedEffect
        delay(75)
        selectionLabel = selected
        pendingSelection = null
    }
    // Runs on the first composition and on each change of label, keeping the view model in step;
    // choosing the current label again changes nothing, so no write happens.
    LaunchedEffect(selectionLabel) {
        mainViewModel.circlesSelectedMenu = selectionLabel
    }

    NavigationRibbonMenuAnchor(
        text = selectionLabel,
        onClick = { expanded = true },
        allTexts = menuLabels,
    )
    FcDropdownMenu(
        expanded = expanded,
        onDismissRequest = { expanded = false },
        modifier = Modifier,
    ) {
        // A divider goes before every item except the first, so three labels give two dividers.
        menuLabels.forEachIndexed { index, menuLabel ->
            if (index > 0) ListItemDivider(0.dp)
            val selected = selectionLabel == menuLabel
            FcDropdownMenuItem(
                text = {
                    Text(
                        text = menuLabel,
                        color = if (selected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                },
                onClick = {
                    expanded = false
                    pendingSelection = menuLabel
                },
            )
        }
    }
}

@Composable
fun CirclesMenuSelector(
    mainViewModel: MainViewModel,
) {
    // Wraps the index menu so that the anchor and its dropdown sit at the top-left of whatever
    // slot the caller gives.
    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        CirclesIndexMenu(mainViewModel = mainViewModel)
    }
}

/**
 * Draws titled sections of users in one adaptive grid that keeps its own scroll-transition
 * viewport and staggered reveal state.
 */
@Composable
internal fun ContactAvatarGrid(
    sectionItems: List<Pair<String, List<User>>>,
    showHeadings: Boolean,
) {
    val revealed = rememberStaggeredAppearanceReveal()
    val viewportState = rememberVerticalScrollTransitionViewport()
    // itemHeight is never read below.
    val itemHeight = 64.dp
    ScrollTransitionContainer(
        viewport = viewportState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = FcSpacing.loose,
            top = FcSpacing.tight * 2,
            end = FcSpacing.loose,
            bottom = FcSpacing.tight * 2 + drawerVisibleHeight(),
        ),
    ) { scrollModifier, scrollPadding ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(scaledDimension(63.63f.dp)),
            modifier = scrollModifier,
            contentPadding = scrollPadding,
            verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
            horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight),
        ) {
            // Reveal indices run on across sections.
            var firstIndex = 0
            sectionItems.forEach { (category, users) ->
                if (showHeadings) {
                    // The heading spans the whole row, so the avatars of each section begin on a
                    // new line.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            text = category,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                }
                // The cell factory gets the running start index, so with sections of 3 and 5 users
                // the second section's cells use reveal indices 3 to 7.
                val cell = ContactAvatarGridItem(users, firstIndex, revealed, viewportState, 63.63f)
                items(users.size) { index -> cell(this, index) }
                firstIndex += users.size
            }
        }
    }
}

// SplitMix64-style mixing of the seed, mapped to the range [-1.5, 1.5].
fun hashToSignedFloat(seed: Long): Float {
    var value = seed + 0x9E3779B97F4A7C15uL.toLong()
    value = (value xor (value ushr 30)) * 0xBF58476D1CE4E5B9uL.toLong()
    value = (value xor (value ushr 27)) * 0x94D049BB133111EBuL.toLong()
    value = value xor (value ushr 31)
    return ((((value and 0xFFFF).toDouble() / 65535.0) - 0.5) * 3.0).toFloat()
}

/**
 * Maps each menu label to its composable content and cross-fades between them whenever
 * mainViewModel.circlesSelectedMenu changes.
 */
@Composable
fun ContactsView(
    activity: MainActivity,
    contactItems: List<User>,
    onMenuSelected: (String?) -> Unit = {},
    onChatState: (ChatPresentationState) -> Unit = {},
) {
    val mainViewModel: MainViewModel = viewModel(LocalContext.current as ViewModelStoreOwner)
    val allLabel = stringResource(R.string.circles_all)
    val friendLabel = stringResource(R.string.friends)
    val recommendedLabel = stringResource(R.string.circles_recommended_circle)
    val botLabel = stringResource(R.string.circles_bot)
    // The lambdas are built on every composition but run only inside the animated content below,
    // when their label is selected.
    val menuContents: Map<String, @Composable () -> Unit> = mapOf(
        allLabel to {
            val blockedByMe = mainViewModel.personalPages.blocked
            val rawSectionItems = mainViewModel.contactSections
            val visibleContactItems = contactItems.filterNot { it.isRobot }
            // If the view model has no sections, all non-robot contacts form one "circle" section,
            // or no section when there are none.
            val sectionItems = when {
                rawSectionItems.isEmpty() -> {
                    if (visibleContactItems.isEmpty()) {
                        emptyList()
                    } else {
                        listOf("circle" to visibleContactItems.sortedWith(RelationshipUserOrder))
                    }
                }

                else -> {
                    // With duplicate user codes, associateBy keeps the last contact for each code.
                    val usersByCode = visibleContactItems.associateBy { it.userCode }
                    // Each code is looked up first among visible contacts and then among the users
                    // blocked by me, and codes found in neither are dropped. Robots are filtered
                    // again because blocked users skip the first filter, and sections left empty
                    // are removed; for example, sections A with u1 and u2 and B with only an
                    // unknown u9 become just A.
                    rawSectionItems.mapNotNull { section ->
                        val users = section.userCodes
                            .mapNotNull { usersByCode[it] ?: blockedByMe[it] }
                            .filterNot { it.isRobot }
                            .sortedWith(RelationshipUserOrder)
                        val category = section.category
                        if (users.isEmpty()) {
                            null
                        } else {
                            category to users
                        }
                    }
                }
            }
            ContactAvatarGrid(
                sectionItems = sectionItems,
                showHeadings = sectionItems.size > 1,
            )
        },
        botLabel to {
            val visibleBotItems = mainViewModel.contactItems.filter { it.isRobot }
            // An empty robot list shows a centred message in place of an empty grid.
            if (visibleBotItems.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.circles_bot_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                val botSections = listOf("robot" to visibleBotItems)
                ContactAvatarGrid(
                    sectionItems = botSections,
                    showHeadings = false,
                )
            }
        },
        friendLabel to {
            // The friends tab lists groups from groupItems rather than individual contacts.
            if (mainViewModel.groupItems.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.group_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                val revealed = rememberStaggeredAppearanceReveal()
                val viewportState = rememberVerticalScrollTransitionViewport()
                ScrollTransitionContainer(
                    viewport = viewportState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = FcSpacing.loose,
                        top = FcSpacing.tight * 2,
                        end = FcSpacing.loose,
                        bottom = FcSpacing.tight * 2 + drawerVisibleHeight(),
                    ),
                ) { contentModifier, contentPadding ->
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(scaledDimension(63.63f.dp)),
                        modifier = contentModifier,
                        contentPadding = contentPadding,
                        verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
                        horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight),
                    ) {
                        // Lazy-grid keys must be unique, so two groups with the same groupCode
                        // would make the grid throw.
                        items(
                            items = mainViewModel.groupItems,
                            key = { it.groupCode },
                        ) { group ->
                            val isLottieGroup = group.groupImageUrl.substringAfterLast('/').substringBeforeLast('.').equals("LOTTIE", ignoreCase = true) &&
                                group.groupImageUrl.isNotBlank()
                            GroupAvatarGridItem(
                                imageUrl = group.groupImageUrl,
                                title = group.groupName,
                                titleAtBottom = true,
                                useSoftBorder = isLottieGroup,
                                imageVisibleFraction = 0.69f,
                                imageRevealDelay = 300L,
                                minHeightScale = 1f,
                                highlighted = group.groupCode in mainViewModel.highlightedContacts,
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    mainViewModel.clearHighlightedContact(group.groupCode)
                                    mainViewModel.openGroupChat(group)
                                    mainViewModel.showGroupInformation = false
                                    onChatState(
                                        ChatPresentationState(type = 1, group = group)
                                    )
                                },
                            )
                        }
                    }
                }
            }
        },
        recommendedLabel to {
            // The recommended tab only fills the space and shows nothing.
            Spacer(Modifier.fillMaxSize())
        },
    )
    BlurReplaceAnimatedContent(
        targetState = mainViewModel.circlesSelectedMenu,
        modifier = Modifier.fillMaxSize(),
        label = "CirclesMenuContent",
        initialScale = 1f,
    ) { selectedMenu ->
        when (selectedMenu) {
            allLabel -> menuContents[allLabel]?.invoke()
            friendLabel -> menuContents[friendLabel]?.invoke()
            recommendedLabel -> menuContents[recommendedLabel]?.invoke()
            botLabel -> menuContents[botLabel]?.invoke()
            else -> Spacer(Modifier.fillMaxSize())
        }
    }
}

/**
 * One group cell: the group image, drawn [imageRevealDelay] ms after the cell appears and cropped
 * to its top [imageVisibleFraction], with the title below it (or over it), a soft or plain border,
 * and a primary-coloured border while [highlighted].
 */
@Composable
private fun GroupAvatarGridItem(
    imageUrl: String,
    title: String,
    titleAtBottom: Boolean,
    useSoftBorder: Boolean,
    imageVisibleFraction: Float,
    imageRevealDelay: Long,
    minHeightScale: Float,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // remember and the effect live and die with the cell, so a cell that scrolls out of
    // composition and comes back waits imageRevealDelay again before it draws the image.
    var imageShown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(imageRevealDelay)
        imageShown = true
    }
    val shape = RoundedCornerShape(12.dp)
    // A highlight takes precedence over the soft border, so a highlighted Lottie group still gets
    // the primary colour, and at 2 dp instead of 1 dp.
    val borderColor = when {
        highlighted -> MaterialTheme.colorScheme.primary
        useSoftBorder -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
        else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
    }
    Column(
        modifier = modifier
            .heightIn(min = scaledDimension(63.63f.dp) * minHeightScale)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(shape).border(if (highlighted) 2.dp else 1.dp, borderColor, shape),
            contentAlignment = Alignment.BottomCenter,
        ) {
            if (imageShown) {
                // The image fills the top part of the square, for example the top 69% when
                // imageVisibleFraction is 0.69, which leaves room at the bottom for an overlaid
                // title.
                RetryingAvatarImage(imageUrl, Modifier.fillMaxWidth().fillMaxHeight(imageVisibleFraction).align(Alignment.TopCenter))
            }
            if (!titleAtBottom) {
                // With the box aligned to BottomCenter, an inner title sits at the bottom edge of
                // the square and is cut to one line with an ellipsis.
                Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
            }
        }
        if (titleAtBottom) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
        }
    }
}
