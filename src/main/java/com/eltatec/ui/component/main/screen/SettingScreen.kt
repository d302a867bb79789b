/*
 * Builds the settings tab, the app-lock dialog and the profile card and sheets. SettingBody keeps
 * the command text, the dialog flags and one shared password as local state. It hands them to a
 * submit callback built from them, then shows whichever dialog a flag turns on. The youth-mode
 * dialogs and AppUnlockDialog all use one private password dialog. The profile pieces read the
 * view model's observableUser: the card renders it, and both sheets send edits through
 * userService.updateUserInfo and then write the same values into that profile right after the
 * call.
 */
package com.eltatec.ui.component.main.screen

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.Tag
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.UserProfileState
import com.dalbenex.eltatec.ui.component.main.layout.NavigationRibbonMenuAnchor
import com.dalbenex.eltatec.ui.component.main.screen.PublicInformationScreenBody
import com.dalbenex.eltatec.ui.component.main.screen.PublicInformationUpdateContent
import com.dalbenex.eltatec.ui.component.main.screen.SettingMenuRow
import com.dalbenex.eltatec.ui.component.main.screen.SettingScreenCommandList
import com.dalbenex.eltatec.ui.component.main.screen.SettingScreenCommandSubmit
import com.dalbenex.eltatec.ui.component.main.screen.SettingScreenMenuAction5
import com.dalbenex.eltatec.ui.component.main.screen.SettingScreenMenuAction9
import com.dalbenex.eltatec.ui.component.main.screen.SettingScreenMenuReset6
import com.dalbenex.eltatec.ui.component.main.screen.SettingScreenTagUpdateDecoration
import com.dalbenex.eltatec.ui.component.main.screen.SettingScreenTagUpdateFlow
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.utils.statusBarHeightDp

/** Exact commands of the settings command line that open the user agreement. */
@JvmField
val userAgreementCommands: Set<String> = setOf("user agreement", "用户协议")

// Exact commands of the settings command line; SettingScreenCommandSubmit also takes normalized
// English and Chinese forms of sign out and of account deletion.
private const val LOGOUT_COMMAND = "logout"
private const val DELETE_USER_COMMAND = "delete user"
private const val CANCEL_DELETE_USER_COMMAND = "cancel delete user"
private const val OPEN_YOUTH_MODE_COMMAND = "open youth mode"
private const val CLOSE_YOUTH_MODE_COMMAND = "close youth mode"
/**
 * The command field's length cap. An edit that would exceed it is dropped whole rather than cut
 * down.
 */
private const val COMMAND_LIMIT = 128

/**
 * The settings tab: the command line with its list of commands, the account-deletion dialog and
 * the youth-mode (app lock) password dialogs the commands open. [weight] is kept clear at the
 * bottom for the drawer.
 */
@Composable
@JvmName("SettingBody__orJrPs")
fun SettingBody(
    weight: Dp,
    mainViewModel: MainViewModel = viewModel(LocalContext.current as ViewModelStoreOwner),
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val command = remember { mutableStateOf(TextFieldValue()) }
    // This body never reads the counter; it only hands the counter to onSubmit.
    val commandErrorSequence = remember { mutableIntStateOf(0) }
    val deleteDialogOpen = remember { mutableStateOf(false) }
    val lockDialogOpen = remember { mutableStateOf(false) }
    val unlockDialogOpen = remember { mutableStateOf(false) }
    // One password state backs both the lock and the unlock dialog.
    val lockPassword = remember { mutableStateOf("") }
    // Collected as state, so a new deletion time rebuilds onSubmit and the command list with the
    // current value.
    val deleteUserTime by mainViewModel.deleteUserTimeFlow.collectAsState()
    // Built on every composition and used as the field's Done action. It receives the MutableState
    // objects themselves, not their values, so it can open dialogs and change the field. The five
    // command strings are passed in from here.
    val onSubmit = SettingScreenCommandSubmit(
        focusManager,
        { mainViewModel._logout.value = true },
        deleteUserTime,
        deleteDialogOpen,
        { mainViewModel.cancelDeleteUser() },
        mainViewModel,
        LOGOUT_COMMAND,
        DELETE_USER_COMMAND,
        CANCEL_DELETE_USER_COMMAND,
        { mainViewModel.navigateTo("privacy_policy_screen") },
        OPEN_YOUTH_MODE_COMMAND,
        lockDialogOpen,
        CLOSE_YOUTH_MODE_COMMAND,
        unlockDialogOpen,
        { mainViewModel.execCryptolalia(it) },
        context,
        command,
        commandErrorSequence,
    )
    // The top padding clears the status bar and the ribbon; the bottom padding keeps the weight
    // area free for the drawer.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = FcSpacing.loose)
            .padding(top = statusBarHeightDp() + mainRibbonContentInset(), bottom = weight),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingTextField(command.value, { command.value = it }, COMMAND_LIMIT, onSubmit, Modifier.fillMaxWidth())
        // The command list is constructed with the tight spacing as a plain Float and then invoked
        // with true.
        SettingScreenCommandList(FcSpacing.tight.value, mainViewModel, deleteUserTime)(true)
    }
    if (deleteDialogOpen.value) {
        // This dialog has no title or text, only the two buttons. Confirming closes it before
        // deleteUser is called.
        AlertDialog(
            onDismissRequest = { deleteDialogOpen.value = false },
            confirmButton = {
                TextButton(onClick = {
                    deleteDialogOpen.value = false
                    mainViewModel.deleteUser()
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteDialogOpen.value = false }) { Text(stringResource(android.R.string.cancel)) }
            },
        )
    }
    if (lockDialogOpen.value) {
        // The confirm slot builds SettingScreenMenuAction5 from the view model, this dialog's flag
        // and the shared password, then invokes it as the button content.
        SettingPasswordDialog(lockDialogOpen, lockPassword) { SettingScreenMenuAction5(mainViewModel, lockDialogOpen, lockPassword)() }
    }
    if (unlockDialogOpen.value) {
        // Same shape as the lock dialog, but with SettingScreenMenuAction9 and the unlock flag.
        SettingPasswordDialog(unlockDialogOpen, lockPassword) { SettingScreenMenuAction9(mainViewModel, unlockDialogOpen, lockPassword)() }
    }
}

/** What the main screen shows in place of its content while the app is locked: the unlock dialog. */
@Composable
fun AppUnlockDialog(mainViewModel: MainViewModel) {
    // Both states are fresh each time this dialog enters composition, so the password starts
    // empty. The dialog is shown without checking open.
    val open = remember { mutableStateOf(true) }
    val password = remember { mutableStateOf("") }
    SettingPasswordDialog(open, password) { SettingScreenMenuAction9(mainViewModel, open, password)() }
}

/** One-line settings field that keeps at most [limit] characters; Done runs [onDone]. */
@Composable
@JvmName("recomposeSettingTextField")
fun SettingTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    limit: Int,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The check covers the whole new text. With 126 characters and a limit of 128, pasting 5 more
    // is rejected and the field keeps its 126 characters; nothing is truncated.
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.text.length <= limit) onValueChange(it) },
        modifier = modifier,
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}

/** Password entry of youth mode: [confirm] locks or unlocks (MainScreenActions 3 or 4). */
@Composable
private fun SettingPasswordDialog(
    open: androidx.compose.runtime.MutableState<Boolean>,
    password: androidx.compose.runtime.MutableState<String>,
    confirm: @Composable () -> Unit,
) {
    // Dismissing by tapping outside only clears open; the dismiss button also goes through
    // SettingScreenMenuReset6 with the password.
    AlertDialog(
        onDismissRequest = { open.value = false },
        confirmButton = confirm,
        // A class of composable function type has no Function2 bridge: its invoke is called directly.
        dismissButton = { SettingScreenMenuReset6(open, password)() },
        text = {
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
        },
    )
}

/**
 * The settings tab's control in the tab row: its title, and a menu that opens the profile with
 * its public information.
 */
@Composable
fun SettingMenuSelector(mainViewModel: MainViewModel) {
    // The menu's open state is local to this selector.
    var expanded by remember { mutableStateOf(false) }
    val title = stringResource(R.string.settings)
    NavigationRibbonMenuAnchor(text = title, onClick = { expanded = true })
    FcDropdownMenu(expanded, { expanded = false }, Modifier) {
        // Tapping the row closes the menu before it navigates to the profile screen.
        FcDropdownMenuItem({ SettingMenuRow(stringResource(R.string.home_menu_edit_profile), false) }, {
            expanded = false
            mainViewModel.navigateTo("profile_screen")
        })
    }
}

/** The signed-in user's public information card, as wide as the space it is given. */
@Composable
fun PublicInformationScreen(mainViewModel: MainViewModel = viewModel(LocalContext.current as ViewModelStoreOwner)) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The body receives the box's maximum width in dp as a plain Float.
        PublicInformationScreenBody(maxWidth.value, mainViewModel).Content()
    }
}

/**
 * A user's public information card: the avatar ([avatarContent], else [avatarBitmap] when the card
 * is rendered for export, else the avatar URL), then name, user code, introduction and tags.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
@JvmName("PublicInformationCard_PBTpf3Q")
fun PublicInformationCard(
    cardWidth: Dp,
    state: UserProfileState,
    avatarBitmap: Bitmap? = null,
    isExportRender: Boolean = false,
    avatarContent: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .width(cardWidth)
            .padding(FcSpacing.loose),
        verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
        horizontalAlignment = Alignment.Start,
    ) {
        // The avatar is a square as wide as the card's inner width. For example, a 360 dp card
        // with 16 dp loose padding gives a 328 dp avatar.
        val avatarSize = cardWidth - FcSpacing.loose * 2
        // The first match wins. A bitmap given without isExportRender is ignored, and the URL is
        // loaded instead.
        when {
            avatarContent != null -> avatarContent()
            isExportRender && avatarBitmap != null -> Image(
                bitmap = avatarBitmap.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(avatarSize),
            )
            else -> AsyncImage(
                model = state.avatarImageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(avatarSize),
            )
        }
        // The name and user code always get a row, even when empty; only the introduction below is
        // skipped when blank.
        Text(state.nickname, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onSurface)
        Text(state.userCode, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
        if (state.selfIntro.isNotEmpty()) {
            Text(state.selfIntro, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam)) {
            // Tags appear in list order, as small clipped chips on a shadow tint at 3% alpha.
            state.userTags.forEach { tag ->
                Text(
                    tag.title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.small)
                        .background(FcColors.shadow.copy(alpha = 0.03f))
                        .padding(horizontal = FcSpacing.tight, vertical = FcSpacing.gridSeam),
                )
            }
        }
    }
}

/**
 * Sheet that edits the name, introduction and links of the signed-in user; name and introduction
 * are sent when the sheet closes, if they changed.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun PublicInformationUpdateScreen(sheetState: ModalBottomSheetState) {
    val mainViewModel: MainViewModel = viewModel(LocalContext.current as ViewModelStoreOwner)
    // Both sheets read and then mutate this shared profile object directly.
    val profile = mainViewModel.observableUser
    // The drafts are keyed on the profile instance: a new observableUser resets them, but field
    // changes on the same instance do not.
    val nameState = remember(profile) { mutableStateOf(profile.nickname) }
    val introState = remember(profile) { mutableStateOf(profile.selfIntro) }
    val editing = remember { mutableStateOf(false) }
    val editText = remember { mutableStateOf(TextFieldValue()) }
    val nameRequester = remember { FocusRequester() }
    val linkRequester = remember { FocusRequester() }
    // The effect reruns on each visibility change, and the check acts only once the sheet is
    // hidden. It also runs on first composition, but the drafts still equal the profile then, so
    // nothing is sent.
    LaunchedEffect(sheetState.isVisible) {
        if (!sheetState.isVisible && (nameState.value != profile.nickname || introState.value != profile.selfIntro)) {
            // Only nickname and selfIntro are replaced; every other field comes from
            // profile.toUser().
            mainViewModel.userService.updateUserInfo(profile.toUser().copy(nickname = nameState.value, selfIntro = introState.value))
            // Writing the drafts back makes them equal to the profile, so hiding the sheet again
            // without edits sends nothing.
            profile.nickname = nameState.value
            profile.selfIntro = introState.value
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PublicInformationUpdateContent(nameRequester, nameState, introState, linkRequester, profile, mainViewModel, editing, editText)
    }
}

/** Sheet that lists the user's tags (each with its delete menu) and adds the one typed. */
@OptIn(ExperimentalMaterialApi::class, ExperimentalLayoutApi::class)
@Composable
fun TagUpdateScreen(sheetState: ModalBottomSheetState) {
    val mainViewModel: MainViewModel = viewModel(LocalContext.current as ViewModelStoreOwner)
    val profile = mainViewModel.observableUser
    val tagText = remember { mutableStateOf(TextFieldValue()) }
    // The field and its decoration share this source, so the decoration sees the field's
    // interactions.
    val source = remember { MutableInteractionSource() }
    Column(Modifier.fillMaxSize().padding(FcSpacing.loose), verticalArrangement = Arrangement.spacedBy(FcSpacing.loose)) {
        BasicTextField(
            value = tagText.value,
            onValueChange = { tagText.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            interactionSource = source,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                val title = tagText.value.text.trim()
                if (title.isNotEmpty()) {
                    // The user is taken before any change, so the request carries the old tags
                    // plus the new one. The profile then gets the same tag appended.
                    val user = profile.toUser()
                    mainViewModel.userService.updateUserInfo(user.copy(userTags = user.userTags + Tag(title = title)))
                    profile.userTags = profile.userTags + Tag(title = title)
                    // The field clears only after a non-blank title is sent; input that is blank
                    // after trimming stays as typed.
                    tagText.value = TextFieldValue()
                }
            }),
            decorationBox = { inner -> SettingScreenTagUpdateDecoration(tagText, source)(inner) },
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam), verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam)) {
            // The FlowRow scope is passed as this, so the tag chips are laid out by this row.
            SettingScreenTagUpdateFlow(profile, mainViewModel)(this)
        }
    }
}
