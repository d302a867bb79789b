/*
 * Shows the detail view of one square and the ribbon menu of actions for it.
 * SquareDetailRibbonActions resolves the item from the unified content store and builds an action
 * list from ownership, native surfaces, status and acknowledgement. It renders that list in a
 * dropdown, and each pick goes to handleSquareInteraction, which closes the menu through the
 * shared MutableState and calls MainViewModel. SquareDetailScreen renders the square, fetches it
 * when missing, and consumes the save-to-gallery flag that the preview menu sets. Both composables
 * get their view models from the LocalContext owner, so for the same owner they share one
 * MainViewModel.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.FcExpandableMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.SquareDetailViewMode
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.utils.NavigationRibbonIconButton
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader

import kotlinx.coroutines.launch

/**
 * Renders nothing when a given content code doesn't resolve or yields no actions. Otherwise the
 * menu takes one of three shapes: the preview menu, the owner menu (a flat list plus an optional
 * Open Chat), or the non-owner menu (actions nested under Share, plus Send).
 */
@Composable
fun SquareDetailRibbonActions(contentCode: String? = null) {
    // The hard cast throws ClassCastException unless the hosting context is a ViewModelStoreOwner.
    val viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner
    val model: MainViewModel = viewModel(viewModelStoreOwner = viewModelStoreOwner)
    val planetViewModel: PlanetViewModel = viewModel(viewModelStoreOwner = viewModelStoreOwner)
    val contentRevision by model.unifiedContentService.store.contentRevision.collectAsState()
    // Keying on contentRevision makes the item resolve again whenever the store's revision
    // changes. A null code always gives a null item.
    val contentItem = remember(contentCode, contentRevision) {
        contentCode?.let { model.unifiedContentService.store.getResolvedItem(it) }
    }
    // A preview opened without a content code still gets a menu, but it holds only Dismiss and Save to gallery.
    val isPreviewWithoutResolvedContent = contentCode == null &&
        model.squareDetailViewMode == SquareDetailViewMode.PREVIEW

    // For example, code "abc" not yet in the store gives a null item outside preview, so nothing
    // is drawn until a later revision resolves it.
    if (!isPreviewWithoutResolvedContent && contentItem == null) {
        return
    }

    // Only "dynamic_layout" bodies get actions; any other body type yields an empty list, which
    // hides the menu below. Ownership is decided by comparing the item's userCode with the current
    // user's.
    val availableActions = contentItem?.let { item ->
        val currentUserCode = model.observableUser.userCode
        val isAcknowledged = model.isAcknowledged(item.contentCode)
        when (item.bodyType) {
            "dynamic_layout" -> {
                // The owner gets Edit, plus Delete only when canDelete is exactly 1.
                if (item.userCode == currentUserCode) {
                    buildList {
                        add(ContentDetailAction.Edit)
                        if (item.canDelete == 1) add(ContentDetailAction.Delete)
                    }
                } else {
                    // For example, an unacknowledged item native only to "planet" gives
                    // PrivateComment, Echo, Acknowledge, Report in that order.
                    buildList {
                        add(ContentDetailAction.PrivateComment)
                        // Echo needs "planet" without "square", so an item native to both surfaces
                        // gets PublicComment instead.
                        if (item.nativeSurfaces.contains("planet") && !item.nativeSurfaces.contains("square")) {
                            add(ContentDetailAction.Echo)
                        }
                        if (item.nativeSurfaces.contains("square")) {
                            add(ContentDetailAction.PublicComment)
                            // Quote also needs status 0 and a comment that isn't channel-less.
                            if (item.status == 0 && !item.isChannelLessComment) {
                                add(ContentDetailAction.Quote)
                            }
                        }
                        if (!isAcknowledged) add(ContentDetailAction.Acknowledge)
                        add(ContentDetailAction.Report)
                    }
                }
            }
            else -> emptyList()
        }
    }.orEmpty()
    // In preview the list is always empty, so this guard must skip the preview case or the preview
    // menu would never show.
    if (!isPreviewWithoutResolvedContent && availableActions.isEmpty()) {
        return
    }

    // Keying the state resets the menu to closed when the content or the preview mode changes. The
    // state object itself goes to handleSquareInteraction so that it can close the menu.
    val expandedState = remember(contentCode, isPreviewWithoutResolvedContent) { mutableStateOf(false) }
    var expanded by expandedState

    Box(contentAlignment = Alignment.TopStart) {
        // The button is drawn at half alpha while the menu is open.
        NavigationRibbonIconButton(
            icon = Icons.Rounded.Menu,
            contentDescription = stringResource(R.string.sd_order_list),
            onClick = { expanded = true },
            alpha = if (expanded) 0.5f else 1f
        )

        FcDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            if (isPreviewWithoutResolvedContent) {
                FcDropdownMenuItem(
                    text = { Text("Dismiss") },
                    onClick = {
                        expanded = false
                        model.dismissSquareDetailPreview()
                    }
                )
                // Save to gallery only raises squareDetailSaveRequest; SquareDetailScreen's
                // LaunchedEffect does the capture.
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.share_sheet_share_to_gallery)) },
                    onClick = {
                        expanded = false
                        model.squareDetailSaveRequest = true
                    }
                )
            } else if (availableActions.contains(ContentDetailAction.Edit)) {
                availableActions.forEach { action ->
                    FcDropdownMenuItem(
                        text = { Text(localizedActionText(action)) },
                        onClick = {
                            handleSquareInteraction(contentCode, model, planetViewModel, expandedState, action)
                        }
                    )
                }
                // Open Chat appears only when the item already has square comments.
                if (contentItem != null && contentItem.squareCommentList.isNotEmpty()) {
                    FcDropdownMenuItem(
                        text = { Text("Open Chat") },
                        onClick = {
                            expanded = false
                            model.openCommentChat(contentItem)
                        }
                    )
                }
            } else {
                // For non-owners, every action sits under one expandable Share entry.
                FcExpandableMenuItem(
                    text = { Text(stringResource(R.string.action_share)) }
                ) {
                    availableActions.forEach { action ->
                        FcDropdownMenuItem(
                            text = { Text(localizedActionText(action)) },
                            onClick = {
                                handleSquareInteraction(contentCode, model, planetViewModel, expandedState, action)
                            }
                        )
                    }
                }
                // This branch runs only with a resolved item, so contentCode is non-null here. The
                // send targets the planet currently selected in PlanetViewModel.
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.action_send)) },
                    onClick = {
                        expanded = false
                        contentCode?.let { model.openSendToPlanetFocused(it, planetViewModel.selectedPlanet()) }
                    },
                    leadingIcon = {
                        Icon(Icons.Rounded.Public, contentDescription = null)
                    }
                )
            }
        }
    }
}
/**
 * With a null code it shows model.squareDetail, which is the preview path. With a code it reads
 * getSquare again on each content revision.
 */
@Composable
fun SquareDetailScreen(contentCode: String? = null) {
    val context = LocalContext.current
    val model: MainViewModel = viewModel(viewModelStoreOwner = context as ViewModelStoreOwner)
    val contentRevision by model.unifiedContentService.store.contentRevision.collectAsState()
    val contentInvalidationRevision by model.unifiedContentService.store.invalidationRevision.collectAsState()
    // This is true only when the top of destinationStack equals a ContentDetail built from this
    // same code.
    val isScreenVisible = contentCode != null &&
        model.destinationStack.lastOrNull() == NavigationDestination.ContentDetail(contentCode)
    val square = if (contentCode == null) {
        model.squareDetail
    } else {
        remember(contentCode, contentRevision) {
            model.getSquare(contentCode)
        }
    }
    // The effect fetches only while visible and only if the store has no resolved item. It runs
    // again on each invalidation revision, so content invalidated while on screen is requested
    // again.
    LaunchedEffect(contentCode, contentInvalidationRevision, isScreenVisible) {
        if (isScreenVisible && contentCode != null) {
            val store = model.unifiedContentService.store
            if (store.getResolvedItem(contentCode) == null) {
                model.unifiedContentService.getContent(contentCode)
            }
        }
    }

    // Save to Gallery
    val scope = rememberCoroutineScope()
    // The composition context and the updated-state holder go to the capture helper, so it can
    // compose the square off screen with the latest value.
    val compositionContext = rememberCompositionContext()
    val storeSquareDetail = rememberUpdatedState(square)
    val isCapturing = remember { mutableStateOf(false) }

    // Keyed on the flag itself, so this runs when the flag changes. Only the preview, with
    // SquareDetail on top, handles it. Otherwise the flag stays true and nothing runs again until
    // it changes.
    LaunchedEffect(model.squareDetailSaveRequest) {
        if (model.squareDetailSaveRequest && contentCode == null) {
            if (model.destinationStack.lastOrNull() == NavigationDestination.SquareDetail) {
                // The flag is cleared before launching, so the capture isn't triggered a second
                // time.
                model.squareDetailSaveRequest = false
                scope.launch {
                    // If square is null, nothing is saved, but the request has already been
                    // consumed.
                    square?.let { SquareDetailSaveToGallery(it, model, context, compositionContext, isCapturing, storeSquareDetail) }
                }
            }
        }
    }

    ScreenWithGradientHeader(
        12.dp,
        header = {
            Text(stringResource(R.string.square_detail_title))
        }
    ) { bottomInset ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(top = 12.dp)) {
            // A null square leaves the body empty under the header.
            square?.let {
                SquareView(
                    square = it,
                    modifier = Modifier,
                    width = maxWidth,
                    isPreviewMode = false,
                    bottomPadding = bottomInset,
                    selectedContentCode = contentCode,
                    model = model
                )
            }
        }
    }
}

/**
 * Closes the menu first, then acts only when contentCode is non-null. It reads the square again at
 * click time rather than using the item the menu was built from.
 */
internal fun handleSquareInteraction(
    contentCode: String?,
    model: MainViewModel,
    planetViewModel: PlanetViewModel,
    expanded: MutableState<Boolean>,
    action: ContentDetailAction
) {
    expanded.value = false
    if (contentCode != null) {
        val square = model.getSquare(contentCode)
        when (action) {
            ContentDetailAction.Edit -> {
                model.editSquare(square.id)
            }
            ContentDetailAction.Delete -> {
                model.deleteSquare(square.id)
            }
            ContentDetailAction.PrivateComment -> {
                // The private comment is set up before the author's chat opens.
                model.startPrivateComment(square)
                model.openUserChat(square.userCode)
            }
            ContentDetailAction.Echo -> {
                model.echoContent(square.contentCode, planetViewModel.selectedPlanet())
            }
            ContentDetailAction.PublicComment -> {
                // The public comment is prepared first, then the Create page of the activity panel
                // opens snapped.
                model.openPublicComment(square)
                model.openPanel(ActivityPanelPage.Create, snap = true)
            }
            ContentDetailAction.Quote -> model.quoteContent(square.contentCode)
            ContentDetailAction.Acknowledge -> model.acknowledgeContent(square.contentCode)
            ContentDetailAction.Report -> {
                // Report only queues a status message built from menu_report_content.
                model.queueStatusMessage(R.string.menu_report_content)
            }
        }
    }
}

/**
 * Every action maps to a string resource except Echo, which goes through generateLingo with a
 * fixed key.
 */
@Composable
private fun localizedActionText(action: ContentDetailAction): String = when (action) {
    ContentDetailAction.Echo -> generateLingo("123158-1211")
    ContentDetailAction.PrivateComment -> stringResource(R.string.action_private_comment_private)
    ContentDetailAction.PublicComment -> stringResource(R.string.action_public_comment_public)
    ContentDetailAction.Quote -> stringResource(R.string.action_quote)
    ContentDetailAction.Report -> stringResource(R.string.action_report)
    ContentDetailAction.Acknowledge -> stringResource(R.string.action_acknowledge)
    ContentDetailAction.Edit -> stringResource(R.string.action_edit)
    ContentDetailAction.Delete -> stringResource(R.string.action_delete)
}

/** The actions the content detail offers, in the order its menu lists them. */
enum class ContentDetailAction { Edit, Delete, PrivateComment, Echo, PublicComment, Quote, Acknowledge, Report }
