/*
 * Builds the contact screen: a header ribbon with a dropdown of contact actions, above a profile
 * card centred in the space that is left. ContactScreen passes its person to ContactRibbonActions,
 * which reads MainViewModel from the activity's view model store. The ADD, EDIT and BLOCK_FRAME
 * actions all go through negotiateContact with a ContactAction. The attachments item goes through
 * forwardPage instead, which resets the composer before opening the activity panel page.
 * ContactContentRow is a separate title, dots and value row that can be clicked only when it is
 * given a handler.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.common.FcAnimatedMenuSection
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.FcMenuDisclosureIcon
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.UserProfileState
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese
import com.dalbenex.eltatec.utils.FcCard
import com.dalbenex.eltatec.utils.ListItemDivider
import com.dalbenex.eltatec.utils.NavigationRibbonIconButton
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader

/** What negotiateContact asks for: add, edit, or block/remove (the same action unblocks). */
enum class ContactAction { ADD, EDIT, BLOCK_FRAME }

/** The composer as a page the contact menu forwards to, opened in the activity panel. */
class ComposePage(val page: ActivityPanelPage = ActivityPanelPage.Create) {
    companion object {
        /** The composer is opened to attach files. */
        const val ARGUMENT_ATTACHER = "attacher"
    }
}

/** Opens [page] in the activity panel; [fresh] drops the earlier composer state first ([argument] says why it opens). */
fun MainActivity.forwardPage(page: ComposePage, argument: String, fresh: Boolean) {
    // The reset runs before the page is shown, so when fresh is true the panel opens with the
    // composer state already cleared.
    if (fresh) mainViewModel.resetComposer()
    mainViewModel.showActivityPanelPage(page.page)
}

/**
 * Lays out the title, a dotted filler and a dimmed value, all aligned on their bottoms; when
 * onClick is null the clickable modifier is disabled, so taps do nothing.
 */
@Composable
fun ContactContentRow(title: String, value: String, onClick: (() -> Unit)? = null) {
    // Remembered so the same source survives recomposition; with indication set to null, presses
    // draw no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource, indication = null, enabled = onClick != null) {
                // The safe call is needed only for the nullable type, because enabled is already
                // false when onClick is null.
                onClick?.invoke()
            }
            .padding(vertical = FcSpacing.gridSeam),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
        // weight(1f) gives the dotted line all the width the two texts leave, which pushes the
        // value to the trailing edge.
        DottedLine(
            Modifier
                .weight(1f)
                .padding(horizontal = FcSpacing.gridSeam, vertical = FcSpacing.gridSeam)
        )
        // The value uses onBackground at 60% alpha and the simplified Chinese font family, setting
        // it apart from the full-strength title.
        Text(
            value,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            fontFamily = fontFamilySimplifedChinese,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * A drag-handle button toggles a dropdown whose items depend on two checks: whether findContact
 * returns a relation for the user, and whether the user's code is in the blocked map.
 */
@Composable
fun ContactRibbonActions(person: User? = null) {
    // This must be hosted by MainActivity, or the cast throws; the activity also serves as the
    // view model store, so these view models are scoped to the activity.
    val context = LocalContext.current as MainActivity
    val mainViewModel: MainViewModel = viewModel(viewModelStoreOwner = context)
    val chatViewModel: ChatViewModel = viewModel(viewModelStoreOwner = context)
    val addUser by mainViewModel.addUser.collectAsState()
    // Without an explicit person, the user currently being added is shown
    val user = person ?: addUser
    // Both flags are keyed on userCode, so the menu and the mail submenu start closed again
    // whenever the shown user changes.
    val menuVisible = remember(user.userCode) { mutableStateOf(false) }
    val expanded = remember(user.userCode) { mutableStateOf(false) }

    Box(Modifier, contentAlignment = Alignment.Center) {
        // Each tap flips the menu and collapses the mail submenu, and the icon drops to half alpha
        // while the menu is open.
        NavigationRibbonIconButton(
            icon = Icons.Rounded.DragHandle,
            contentDescription = stringResource(R.string.cd_create),
            onClick = {
                expanded.value = false
                menuVisible.value = !menuVisible.value
            },
            alpha = if (menuVisible.value) 0.5f else 1f
        )

        FcDropdownMenu(
            menuVisible.value,
            {
                // Dismissing closes both levels, so a reopened menu always starts collapsed.
                expanded.value = false
                menuVisible.value = false
            },
            Modifier
        ) {
            // Opens the composer with fresh set to true, then closes the menu.
            FcDropdownMenuItem(text = {
                Text(stringResource(R.string.attachments))
            }, onClick = {
                context.forwardPage(ComposePage(), ComposePage.ARGUMENT_ATTACHER, true)
                menuVisible.value = false
            })
            ListItemDivider(0.dp)
            // A non-null relation is what makes the user count as a friend below.
            val relation = mainViewModel.findContact(user.userCode)
            val isFriend = relation != null
            // Add is offered only to someone who is neither a contact nor blocked; a blocked user
            // gets the unblock label further down instead.
            if (!isFriend && !mainViewModel.personalPages.blocked.containsKey(user.userCode)) {
                // The item stays visible but disabled while personalPages.changingContact is set.
                val canAdd = mainViewModel.personalPages.changingContact == null
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.add_friend)) },
                    onClick = {
                        mainViewModel.negotiateContact(ContactAction.ADD, irregularContact = user)
                        menuVisible.value = false
                    },
                    enabled = canAdd,
                )
                ListItemDivider(0.dp)
            }
            // This item only toggles the submenu and leaves the menu open, unlike the action
            // items.
            FcDropdownMenuItem(text = {
                Row(
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                ) {
                    Text(stringResource(R.string.mail))
                }
            }, trailingIcon = {
                FcMenuDisclosureIcon(expanded.value)
            }, onClick = {
                expanded.value = !expanded.value
            })
            // The section's content is passed to FcAnimatedMenuSection along with the expanded
            // flag.
            FcAnimatedMenuSection(expanded.value) {
                Column {
                    // Edit appears only for existing contacts.
                    if (isFriend) {
                        val canEdit = mainViewModel.personalPages.changingContact == null
                        FcDropdownMenuItem(text = {
                            Text(stringResource(R.string.info_edition))
                        }, onClick = {
                            mainViewModel.negotiateContact(
                                ContactAction.EDIT, irregularContact = user
                            )
                            menuVisible.value = false
                        }, enabled = canEdit)
                    }
                    // Despite its name, this is the same changingContact-is-null check that gates
                    // add and edit.
                    val isSubscribed = mainViewModel.personalPages.changingContact == null
                    FcDropdownMenuItem(text = {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The label follows the blocked map: unblock when the code is present,
                            // remove friend otherwise; either way the click sends BLOCK_FRAME.
                            Text(
                                stringResource(
                                    if (mainViewModel.personalPages.blocked.containsKey(user.userCode)) R.string.unblock
                                    else R.string.remove_friend
                                )
                            )
                        }
                    }, onClick = {
                        mainViewModel.negotiateContact(
                            ContactAction.BLOCK_FRAME, irregularContact = user
                        )
                        menuVisible.value = false
                    }, enabled = isSubscribed)
                }
            }
        }
    }
}

/**
 * Centres a clipped squircle card in golden-ratio proportions inside the area below the header and
 * above the drawer, and fills it from the given person.
 */
@Composable
fun ContactScreen(person: User) {
    // This screen's person is passed, so the ribbon acts on it rather than on mainViewModel.addUser.
    ScreenWithGradientHeader(horizontalPadding = 12.dp, header = {
        ContactRibbonActions(person)
    }) { insets ->
        BoxWithConstraints(
            Modifier.run {
                // The top inset clears the header, and the bottom padding of drawerVisibleHeight
                // keeps the card above the drawer; the page margin is added inside both.
                fillMaxSize().padding(
                    top = insets,
                    bottom = drawerVisibleHeight(),
                ).padding(FcSpacing.pageMargin)
            }, contentAlignment = Alignment.Center
        ) {
            // Card width is limited by both the available width and a golden-ratio share of the height
            val cardWidth = minOf(maxWidth * 7 / 8, maxHeight / 1.618F)
            val shape = createSquircleShape(FcRadii.personCard)
            // The height is width × 1.618, which always fits because the width is at most
            // maxHeight / 1.618. For example, 400×600 dp gives min(350, 370.8) = 350 dp wide and
            // about 566 dp tall.
            FcCard(
                Modifier
                    .width(cardWidth)
                    .height(cardWidth * 1.618F)
                    .graphicsLayer {
                        // With clip set, the card's content is cut to the layer's bounds rather
                        // than drawn outside the card.
                        this.clip = true
                    },
                0.dp,
                0.dp,
                shape
            ) {
                // The profile state is derived from person on each composition of the card
                // content, not stored.
                val information = UserProfileState.fromUser(person)
                PublicInformationCard(
                    cardWidth,
                    information,
                )
            }
        }
    }
}
