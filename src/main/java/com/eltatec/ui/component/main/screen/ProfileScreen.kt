/*
 * Builds the Profile tab's Compose UI: a ribbon overflow menu, the screen layout, a QR promo strip
 * and the export routine behind Share and Save. ProfileRibbonActions chains two launchers: a
 * gallery pick goes to MainViewModel.prepareProfilePhotoCrop, then to a square cropper, and the
 * applied result is evicted from Coil's memory cache. Share and Save both call exportProfileCard
 * and share one pending flag and one error-resource state with the menu, so both items disable
 * together while an export runs and any failure shows in a single dialog. ProfileScreen reads
 * profileScreenshotMode to choose between the QR promo and a drawer-height spacer, and resets that
 * flag when it leaves composition.
 */
package com.eltatec.ui.component.main.screen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.Coil
import coil.memory.MemoryCache
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.MediaSelectionHost
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.tabRowTextColor
import com.dalbenex.eltatec.utils.GalleryWritePermissionDeniedException
import com.dalbenex.eltatec.utils.ListItemDivider
import com.dalbenex.eltatec.utils.NavigationRibbonIconButton
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws a 1.dp high dashed line across the full width, tinted with tabRowTextColor.
 */
@Composable
fun DashedDivider() {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
    ) {
        val color = tabRowTextColor
        // Dash and gap are each 6.dp, so the pattern repeats every 12.dp; at density 2.0 that is a
        // 12px dash every 24px.
        val dashWidth = 6.dp.toPx()
        val gapWidth = 6.dp.toPx()
        var x = 0f
        while (x < size.width) {
            // minOf clips the last dash at the right edge; with a 100px width at density 2, the
            // dash starting at x = 96 ends at 100 instead of 108.
            drawLine(
                color = color,
                start = androidx.compose.ui.geometry.Offset(x, 0f),
                end = androidx.compose.ui.geometry.Offset(minOf(x + dashWidth, size.width), 0f),
                strokeWidth = 1.dp.toPx(),
            )
            // Stepping by dash plus gap leaves each gap undrawn; the loop ends once x reaches the
            // width, so a zero width draws nothing.
            x += dashWidth + gapWidth
        }
    }
}

/**
 * Overflow menu shown from the Profile ribbon's drag-handle button.
 * Share and Save export the profile card; a failed export is reported
 * in a dialog.
 */
@Composable
fun ProfileRibbonActions() {
    val mainContext = LocalContext.current
    // The composition's Context is cast to ViewModelStoreOwner so this menu gets the same
    // MainViewModel as ProfileScreen's default argument; a Context that is not a
    // ViewModelStoreOwner throws here.
    val mainViewModel: MainViewModel = viewModel(viewModelStoreOwner = mainContext as ViewModelStoreOwner)
    // Used in this composable only to evict the cropped photo's memory-cache entry.
    val mainImageLoader = Coil.imageLoader(mainContext)
    // Export coroutines run in this scope and are cancelled when this composable leaves
    // composition; exportProfileCard rethrows that cancellation and its finally still clears the
    // pending flag.
    val mainRibbonScope = rememberCoroutineScope()
    // Shared by Share and Save: while true both items are disabled and exportProfileCard returns
    // early, so only one export runs at a time.
    val sharePending = remember { mutableStateOf(false) }
    // Holds the string resource id of an export error; a non-null value shows the dialog below,
    // and dismissing it sets it back to null.
    val saveMessageRes = remember { mutableStateOf<Int?>(null) }
    // Unlike the more-menu flag these use rememberSaveable and survive configuration changes; both
    // are cleared by each launcher result and by the MediaSelectionHost lambda.
    val profilePhotoMenuExpanded = rememberSaveable { mutableStateOf(false) }
    val profilePhotoMediaMenuExpanded = rememberSaveable { mutableStateOf(false) }
    // When MediaSelectionHost runs this lambda, it closes both photo-menu flags before returning
    // its list.
    MediaSelectionHost(mainViewModel.mediaSelections) {
        profilePhotoMenuExpanded.value = false
        profilePhotoMediaMenuExpanded.value = false
        // The photo is picked through launchers, so no media selection is left pending here.
        emptyList()
    }
    // Second step of the photo change: it receives the crop result after the picker callback
    // launches the cropper.
    val profilePhotoCropLauncher = rememberLauncherForActivityResult(
        contract = CropImageContract(),
    ) { result ->
        profilePhotoMediaMenuExpanded.value = false
        // applyCroppedProfilePhoto returns the photo's Uri or null; only a non-null result leads
        // to a cache eviction.
        val finalProfileUri = mainViewModel.applyCroppedProfilePhoto(result)
        if (finalProfileUri != null) {
            // Removing the entry keyed by the Uri string means a later load of that Uri is not
            // served a stale bitmap from memory.
            mainImageLoader.memoryCache?.remove(MemoryCache.Key(finalProfileUri.toString()))
        }
    }
    // Declared after the crop launcher because its callback launches that launcher.
    val profilePhotoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { pickedGalleryUri ->
        profilePhotoMenuExpanded.value = false
        profilePhotoMediaMenuExpanded.value = false
        // A null from prepareProfilePhotoCrop ends the flow here without opening the cropper.
        val pickedProfileUri = mainViewModel.prepareProfilePhotoCrop(pickedGalleryUri) ?: return@rememberLauncherForActivityResult
        // The cropper's own gallery and camera sources are off because the image is already
        // chosen, and the fixed 1:1 ratio keeps the cropped photo square.
        profilePhotoCropLauncher.launch(
            CropImageContractOptions(
                uri = pickedProfileUri,
                cropImageOptions = CropImageOptions(
                    imageSourceIncludeGallery = false,
                    imageSourceIncludeCamera = false,
                    guidelines = CropImageView.Guidelines.ON,
                    aspectRatioX = 1,
                    aspectRatioY = 1,
                    fixAspectRatio = true,
                ),
            ),
        )
    }
    Box(contentAlignment = Alignment.Center) {
        // Declared with remember rather than rememberSaveable, so this menu is closed again after
        // a configuration change.
        val profileMoreMenuExpanded = remember { mutableStateOf(false) }
        // The button dims to half alpha while its menu is open.
        NavigationRibbonIconButton(
            icon = Icons.Rounded.DragHandle,
            contentDescription = stringResource(2131952363),
            onClick = { profileMoreMenuExpanded.value = true },
            alpha = if (profileMoreMenuExpanded.value) 0.5f else 1f,
            iconScale = 0.65f,
        )
        FcDropdownMenu(
            expanded = profileMoreMenuExpanded.value,
            onDismissRequest = { profileMoreMenuExpanded.value = false },
            modifier = Modifier,
        ) {
            // Closes the more-menu and starts the picker for any image MIME type; the cropper
            // follows from the picker's result.
            FcDropdownMenuItem(
                text = { Text("Change Photo") },
                onClick = {
                    profileMoreMenuExpanded.value = false
                    profilePhotoMenuExpanded.value = true
                    profilePhotoPickerLauncher.launch("image/*")
                },
            )
            FcDropdownMenuItem(
                text = { Text("More about your shared math textbook") },
                onClick = {
                    mainViewModel.openMoreAboutPrivateChallengeQuestions()
                    profileMoreMenuExpanded.value = false
                },
            )
            ListItemDivider(0.dp)
            // Enabled only when no export is pending and the user id is positive, the same check
            // exportProfileCard repeats before it starts.
            FcDropdownMenuItem(
                text = { Text("Share") },
                enabled = !sharePending.value && mainViewModel.observableUser.id > 0,
                onClick = {
                    profileMoreMenuExpanded.value = false
                    exportProfileCard(
                        mainViewModel = mainViewModel,
                        scope = mainRibbonScope,
                        pendingState = sharePending,
                        context = mainContext,
                        errorResState = saveMessageRes,
                        saveToGallery = false,
                    )
                },
            )
            // Same as Share except saveToGallery is true, which also shows a saved toast on
            // success.
            FcDropdownMenuItem(
                text = { Text("Save") },
                enabled = !sharePending.value && mainViewModel.observableUser.id > 0,
                onClick = {
                    profileMoreMenuExpanded.value = false
                    exportProfileCard(
                        mainViewModel = mainViewModel,
                        scope = mainRibbonScope,
                        pendingState = sharePending,
                        context = mainContext,
                        errorResState = saveMessageRes,
                        saveToGallery = true,
                    )
                },
            )
        }
    }
    // Reading the state into a local gives stringResource a smart-cast non-null id.
    val message = saveMessageRes.value
    if (message != null) {
        // Both outside dismissal and OK clear the state, which removes the dialog on the next
        // recomposition.
        AlertDialog(
            onDismissRequest = { saveMessageRes.value = null },
            confirmButton = {
                TextButton(onClick = { saveMessageRes.value = null }) {
                    Text("OK")
                }
            },
            title = { Text("Error") },
            text = { Text(stringResource(message)) },
        )
    }
}

/**
 * Profile tab, wrapped in ScreenWithGradientHeader (12.dp). The public
 * information screen fills the space above either the QR promo (in
 * screenshot mode) or a spacer matching the drawer's visible height.
 * Screenshot mode is cleared when the screen leaves composition.
 */
@Composable
fun ProfileScreen(mainViewModel: MainViewModel = viewModel(viewModelStoreOwner =
    LocalContext.current as ViewModelStoreOwner)
) {
    // Resetting on dispose keeps screenshot mode from lasting past this screen, so the next visit
    // shows the spacer again.
    DisposableEffect(Unit) {
        onDispose {
            mainViewModel.profileScreenshotMode = false
        }
    }
    ScreenWithGradientHeader(12.dp, header = {}) { topPadding ->
        val drawerVisibleHeight = drawerVisibleHeight()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = topPadding),
        ) {
            // Weight 1 gives the information screen all height left after the bottom element,
            // which the Column measures first.
            Box(modifier = Modifier.weight(1f)) {
                PublicInformationScreen()
            }
            if (mainViewModel.profileScreenshotMode) {
                QrCodePromo(Modifier.navigationBarsPadding().padding(FcSpacing.tight))
            } else {
                // Reserves the drawer's visible height at the bottom when the promo is not shown.
                Spacer(Modifier.height(drawerVisibleHeight))
            }
        }
    }
}

/**
 * QR-code promo strip shown at the bottom of the Profile tab in
 * screenshot mode. The code is rendered locally into a 480px bitmap.
 *
 * [color] tints the QR foreground and the title; the subtitle uses it
 * at half alpha.
 */
@Composable
@JvmName("QrCodePromo_iJQMabo")
fun QrCodePromo(
    modifier: Modifier = Modifier,
    color: Color = tabRowTextColor,
) {
    // Keyed on color, so the QR code is encoded again only when the tint changes, not on every
    // recomposition.
    val qrBitmap = remember(color) {
        val tint = color.toArgb()
        // Encodes a fixed text at 480×480 with a margin hint of 1, so the quiet zone around the
        // code stays small.
        val bitMatrix = QRCodeWriter().encode(
            "https://app.example/download",
            BarcodeFormat.QR_CODE,
            480,
            480,
            mapOf(EncodeHintType.MARGIN to 1),
        )
        // Pixels are row-major: module (x, y) goes to index y * 480 + x, so (10, 2) lands at 970.
        val pixels = IntArray(480 * 480)
        for (y in 0 until 480) {
            for (x in 0 until 480) {
                // Set modules take the tint; unset ones are 0, which is fully transparent in ARGB,
                // so the background shows through.
                pixels[y * 480 + x] = if (bitMatrix.get(x, y)) tint else 0
            }
        }
        // ARGB_8888 keeps the tint's alpha; the Image below scales this 480px bitmap down to
        // 64.dp.
        Bitmap.createBitmap(pixels, 480, 480, Bitmap.Config.ARGB_8888)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = FcSpacing.loose),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        DashedDivider()

        Spacer(Modifier.height(FcSpacing.tight))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.drawer_share_app_promo),
                    color = color,
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp),
                )
                Text(
                    stringResource(R.string.drawer_share_app_subtitle),
                    color = color.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // The weighted spacer pushes the QR image to the right end of the row.
            Spacer(Modifier.weight(1f))

            Image(
                bitmap = qrBitmap.asImageBitmap(),
                contentDescription = stringResource(R.string.drawer_share_app_qr_cd),
                modifier = Modifier.size(64.dp),
            )
        }
    }
}

/**
 * Exports the profile card of the current user; [saveToGallery] selects
 * saving over sharing. A failure is reported as a string resource in
 * [errorResState], unless the user or session changed meanwhile.
 */
internal fun exportProfileCard(
    mainViewModel: MainViewModel,
    scope: CoroutineScope,
    pendingState: MutableState<Boolean>,
    context: Context,
    errorResState: MutableState<Int?>,
    saveToGallery: Boolean,
) {
    // Repeats the menu's guard, so a call while an export is pending, or with a user id of 0 or
    // less, does nothing.
    if (pendingState.value || mainViewModel.observableUser.id <= 0) return
    // The user is converted once here, so the export receives the value taken at the start even if
    // observableUser changes later.
    val snapshot = mainViewModel.observableUser.toUser()
    val generation = mainViewModel.unifiedContentService.sessionGeneration
    // Compares the captured session generation and user id with the live ones; with generation 4
    // captured and 5 now, both the success toast and the error dialog are skipped.
    val stillCurrent: () -> Boolean = {
        mainViewModel.unifiedContentService.sessionGeneration == generation &&
            mainViewModel.observableUser.id == snapshot.id
    }
    // Set before launch so the menu items disable at once; the finally block below is the only
    // place that clears it.
    pendingState.value = true
    scope.launch {
        try {
            // A Context that is not an Activity fails this cast; the exception is caught below and
            // reported as a save failure.
            val activity = context as Activity
            exportProfileCard(activity, snapshot, saveToGallery, stillCurrent)
            // Sharing shows no toast here; saving shows a 2000 ms toast only while the user and
            // session are unchanged.
            if (saveToGallery && stillCurrent()) {
                mainViewModel.showToast(
                    activity.getString(R.string.profile_card_saved),
                    InterfaceSoundCue.Check,
                    2000L,
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch so a cancelled scope is not
            // reported as a failed export.
            throw e
        } catch (e: Exception) {
            if (stillCurrent()) {
                // A denied gallery write gets its own message; any other exception maps to the
                // generic failure text.
                errorResState.value = when (e) {
                    is GalleryWritePermissionDeniedException -> R.string.profile_card_save_permission_denied
                    else -> R.string.profile_card_save_failed
                }
            }
        } finally {
            pendingState.value = false
        }
    }
}
