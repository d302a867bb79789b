/*
 * Renders the card import step from a snapshot: once a person is found it hands over to
 * DiscoveredPersonActions, otherwise it shows a placeholder, a status line and, after a failure, a
 * retry button revealed after a delay. Both the placeholder and the retry button go through
 * choose, which asks main.mediaSelections for a ticket, keeps its id in saveable state and
 * launches the system content picker for images. The picked uri is passed to MainScreenCallback
 * together with that state. A success haptic plays at most once per found person, guarded by a
 * flag kept on main.cardImport.
 */
package com.eltatec.ui.component.main.screen

import android.animation.ValueAnimator
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.MediaSelectionHost
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.main.CardImportSnapshot
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.MediaSelectionTarget
import com.dalbenex.eltatec.ui.component.main.SelectedMediaKind
import com.dalbenex.eltatec.ui.component.main.buildMediaSelectionContext
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.performHaptic
import kotlinx.coroutines.delay

/**
 * Shows the card import flow: a placeholder that opens an image picker, a status line and, after a
 * failure, a retry button. Once a person is found, their actions are shown instead.
 */
@Composable
fun CardImportScreen(
    snapshot: CardImportSnapshot,
    enabled: Boolean,
    main: MainViewModel,
) {
    val context = LocalContext.current
    val cardImport = main.cardImport
    // Reruns when the phase, the person's code or enabled changes. The haptic fires only when the
    // snapshot agrees with the live cardImport state: both are "found" with an equal person, and
    // the flag is unset. Setting the flag first keeps a later rerun from repeating it.
    LaunchedEffect(snapshot.phase, snapshot.person?.userCode, enabled) {
        if (enabled && snapshot.phase == "found" && snapshot.person == cardImport.person && cardImport.phase == "found" && !cardImport.hapticPlayed) {
            cardImport.hapticPlayed = true
            performHaptic(context, FcHapticFeedback.Success)
        }
    }
    // Holds the id of the ticket whose picker is open, or null when no pick is pending. It is
    // saveable so the id survives recreation of the activity while the picker is in front.
    val selection = rememberSaveable { mutableStateOf<String?>(null) }
    // When this host callback runs, the pending id is handed over and cleared, so a late picker
    // result is dropped.
    MediaSelectionHost(main.mediaSelections) { listOfNotNull(selection.value).also { selection.value = null } }
    // GetContent yields a null uri when the user backs out of the picker, and that null is passed
    // on unchanged.
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri -> MainScreenCallback(main, main.cardImport, context, selection, 1)(uri) },
    )
    // Keyed on phase and error, so each new failure starts hidden and the effect below reveals it
    // again.
    val retryVisible = remember(snapshot.phase, snapshot.error) { mutableStateOf(false) }
    LaunchedEffect(snapshot.phase, snapshot.error) {
        // With system animations off the button appears at once. Otherwise it waits two cascade
        // steps, so it shows after the other staggered items.
        if (ValueAnimator.areAnimatorsEnabled()) {
            delay(FcMotion.cascadeDelayMillis * 2L)
        }
        retryVisible.value = true
    }
    BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The Column's minimum height uses this so its content stays vertically centred yet can
        // still scroll when taller than the screen.
        val screenHeight = maxHeight
        // A "found" phase with a null person does not match here and falls through to the import
        // column below.
        snapshot.person?.takeIf { snapshot.phase == "found" }?.let { person ->
            DiscoveredPersonActions(
                code = person.userCode,
                nickname = person.nickname,
                avatar = person.avatarImageUrl,
                userId = person.id,
                existingUser = person,
                model = main,
                revealsInStages = true,
            )
            // Leaves the BoxWithConstraints content early so the import column is not drawn under
            // the person's actions.
            return@BoxWithConstraints
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = screenHeight),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // On failure the placeholder is hidden and the retry button takes its place.
            if (snapshot.phase != "failed") {
                // Tappable only while idle, so taps during "reading" or "finding" cannot open a
                // second picker.
                Box(
                    modifier = Modifier.clickable(
                        enabled = enabled && snapshot.phase == "idle",
                        onClickLabel = stringResource(R.string.card_discovery_pick_image_a11y_label),
                        onClick = { choose(enabled, main, picker, selection) },
                    ),
                ) {
                    CardDeckPlaceholder(phase = snapshot.phase)
                }
            }
            // A non-null error resource id takes precedence over the phase text. Every other
            // phase, including "failed" with no error, shows the idle message.
            Text(
                text = stringResource(
                    snapshot.error ?: when (snapshot.phase) {
                        "reading" -> R.string.card_discovery_status_reading
                        "finding" -> R.string.card_discovery_status_finding
                        else -> R.string.card_discovery_idle_message
                    },
                ),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { liveRegion = LiveRegionMode.Polite },
            )
            if (snapshot.phase == "failed") {
                Spacer(modifier = Modifier.height(24.dp))
                val retryModifier = Modifier.staggeredAppearance(revealed = retryVisible.value, staggerIndex = 0)
                // Unlike the placeholder, this button depends only on enabled and not on the
                // phase.
                IconButton(
                    onClick = { choose(enabled, main, picker, selection) },
                    modifier = retryModifier,
                    enabled = enabled,
                ) { Icon(Icons.Rounded.Refresh, contentDescription = null) }
            }
        }
    }
}

/** Opens a media selection ticket for a card image and launches the image picker for it. */
private fun choose(
    enabled: Boolean,
    main: MainViewModel,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    selection: MutableState<String?>,
) {
    // Checked again here so both callers follow the same rule even if their own enabled flags
    // differ.
    if (!enabled) return
    // When no ticket is granted the result is null, nothing is stored and the picker stays closed.
    main.mediaSelections.requestTicket(
        main.buildMediaSelectionContext(MediaSelectionTarget.Card, SelectedMediaKind.Image),
    )?.let {
        // The id is stored before launching, so it is already in place when the host or result
        // callback reads it.
        selection.value = it.id
        picker.launch("image/*")
    }
}
