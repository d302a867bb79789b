/*
 * Renders the experience shop, the purchases list and the experience detail screen, plus the
 * detail's primary action and purchase menus. Data comes from PlanetViewModel lists (shop games,
 * purchased games, map detail), and resolveCatalogDetail merges purchase state into the catalog
 * detail before posters, footers and the action menu read it. The detail page shown for each game
 * is stored in MainViewModel.experiencePageIndexByGameId: ExperienceDetailMenus writes it and
 * ExperienceDetailScreen reads it. A purchase first opens an audience menu (self or share), then a
 * payment-app menu, and its progress comes back as the view model's purchase phase.
 * ExperiencePayLaunchEffect must stay composed for the view model's launch commands to be handled.
 */
package com.eltatec.ui.component.main.screen

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.Gson
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.data.model.websocket.GamePurchaseDetail
import com.dalbenex.eltatec.ui.component.common.ActivityPanelTopControl
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.GraphicsLayerAnimationLambda
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.HdrAsyncImage
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset
import com.dalbenex.eltatec.ui.component.common.progressiveBackdrop
import com.dalbenex.eltatec.ui.component.common.progressiveBackdropSource
import com.dalbenex.eltatec.ui.component.common.rememberProgressiveBackdrop
import com.dalbenex.eltatec.ui.component.main.ExperienceLaunchCommand
import com.dalbenex.eltatec.ui.component.main.ExperiencePageIndex
import com.dalbenex.eltatec.ui.component.main.screen.ExperienceDetailPageContent
import com.dalbenex.eltatec.ui.component.main.screen.ExperiencePayLaunchCollector
import com.dalbenex.eltatec.ui.component.main.ExperiencePurchaseFailReason
import com.dalbenex.eltatec.ui.component.main.ExperiencePurchasePhase
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.isWideLayout
import com.dalbenex.eltatec.ui.component.main.leadingColumnWidth
import com.dalbenex.eltatec.ui.component.main.layout.CompoundRibbonIndexMenu
import com.dalbenex.eltatec.ui.component.main.layout.RibbonPageMenuItem
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.ListItemDivider
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.URI
import kotlinx.coroutines.delay

/**
 * Phases of the detail primary action. ExperienceDetailPrimaryAction chooses the phase and
 * DetailPrimaryAction renders it; only PURCHASE, START and CONTINUE have click handlers.
 */
enum class ExperiencePrimaryPhase { LOADING, PURCHASE, START, CONTINUE, UNAVAILABLE }

/**
 * Renders the primary action as one dropdown item. The phase picks the handler and whether the
 * item is enabled, label replaces the text in every phase except LOADING, and detail supplies the
 * price and the unavailability reason.
 */
@Composable
internal fun DetailPrimaryAction(
    phase: ExperiencePrimaryPhase,
    detail: GameCatalogDetail,
    controlLoading: Boolean,
    label: String?,
    purchaseSucceeded: Boolean,
    onPurchase: () -> Unit,
    onStart: () -> Unit,
    onContinue: () -> Unit,
) {
    val context = LocalContext.current
    val enabled = when (phase) {
        // PURCHASE is disabled once a purchase has succeeded, or when the detail is not shared and
        // its lowercased purchase status is in activeStatuses. A shared detail stays enabled
        // whatever its status.
        ExperiencePrimaryPhase.PURCHASE ->
            !(!detail.shared && detail.purchaseStatus.lowercase() in activeStatuses) && !purchaseSucceeded
        // START and CONTINUE are greyed out while a control request is loading. LOADING and
        // UNAVAILABLE are never enabled.
        ExperiencePrimaryPhase.START,
        ExperiencePrimaryPhase.CONTINUE,
            -> !controlLoading
        else -> false
    }
    // Only a finite, positive price appears on the button. Null, zero, negative, NaN or infinite
    // prices fall back to the plain purchase text. Example: 12.5 yields the formatted amount
    // inside the "purchase for price" string, while 0.0 yields just the purchase string.
    val price = detail.price?.takeIf { it.isFinite() && it > 0 }
    val priceLabel = price?.let {
        stringResource(R.string.experience_purchase_price, stringResource(R.string.experience_amount, it.formatAmount()))
    } ?: stringResource(R.string.experience_purchase)
    // A feedback label from the purchase flow wins in every phase except LOADING. In LOADING the
    // label is ignored and the when falls through to priceLabel, so the disabled item keeps
    // showing the price text.
    val text = label?.takeIf { phase != ExperiencePrimaryPhase.LOADING } ?: when (phase) {
        ExperiencePrimaryPhase.START -> stringResource(R.string.experience_launch)
        ExperiencePrimaryPhase.CONTINUE -> stringResource(R.string.experience_continue)
        // Reasons are checked in order as case-sensitive substrings, so a status containing both
        // "expired" and "used" reports expiry. A non-empty game status other than "active" blames
        // the game itself, and anything left is reported as a compatibility problem.
        ExperiencePrimaryPhase.UNAVAILABLE -> when {
            detail.purchaseStatus.contains("expired") -> context.getString(R.string.experience_unavailable_expired)
            detail.purchaseStatus.contains("used") -> context.getString(R.string.experience_unavailable_used)
            detail.gameStatus.isNotEmpty() && detail.gameStatus != "active" -> context.getString(R.string.experience_unavailable_game)
            else -> context.getString(R.string.experience_unavailable_compatibility)
        }
        else -> priceLabel
    }
    // The handler is rebuilt only when the phase or one of the callbacks changes. Its branch
    // follows the phase captured at that time, and phases without an action do nothing.
    val onClick = remember(phase, onPurchase, onStart, onContinue) {
        {
            when (phase) {
                ExperiencePrimaryPhase.PURCHASE -> onPurchase()
                ExperiencePrimaryPhase.START -> onStart()
                ExperiencePrimaryPhase.CONTINUE -> onContinue()
                else -> Unit
            }
        }
    }
    // The result is a single menu item, so it must sit inside a menu's content, as it does through
    // the tertiary slot of ExperienceDetailMenus.
    FcDropdownMenuItem(
        text = {
            Text(
                text
            )
        },
        onClick = onClick,
        enabled = enabled,
    )

}
/**
 * Builds the ribbon menu for a detail. The first section switches between the overview and notice
 * pages; the second holds the caller's items, an optional browser link and the close item.
 */
@Composable
internal fun ExperienceDetailMenus(detail: GameCatalogDetail?, tertiary: @Composable ColumnScope.(close: () -> Unit) -> Unit) {
    val viewModel: MainViewModel = viewModel()
    val context = LocalContext.current

    // A null detail, or one with no visible notice items, offers only the overview page.
    val noNotice = detail?.playNotice?.visibleItems.isNullOrEmpty()
    val options = if (!noNotice) ExperiencePageIndex.entries.toList() else listOf(ExperiencePageIndex.OVERVIEW)
    val detailGameId = detail?.gameId.orEmpty()
    // pageIndex is always an element of options. With no notice it is OVERVIEW, otherwise options
    // holds every entry, so the indexOf below never returns -1.
    val pageIndex = if (noNotice) {
        ExperiencePageIndex.OVERVIEW
    } else {
        viewModel.experiencePageIndexByGameId[detailGameId] ?: ExperiencePageIndex.OVERVIEW
    }
    // Every entry other than OVERVIEW gets the notice label.
    val labels = options.map {
        stringResource(if (it == ExperiencePageIndex.OVERVIEW) R.string.experience_page_overview else R.string.experience_page_notice)
    }
    CompoundRibbonIndexMenu(
        labels[options.indexOf(pageIndex)],
        labels,
        { close ->
            options.forEachIndexed { index, option ->
                RibbonPageMenuItem(
                    text = labels[index],
                    selected = option == pageIndex,
                    onClick = {
                        close()
                        if (detail != null && option != pageIndex) {
                            // Writing the map under this game id switches the page that
                            // ExperienceDetailScreen shows. Picking the current page, or having no
                            // detail, only closes the menu.
                            viewModel.experiencePageIndexByGameId[detail.gameId] = option
                        }
                    },
                )
            }
        },
        { close ->
            tertiary(close)
            // With a null detail, only the caller's items and the close item appear in this
            // section.
            if (detail != null) {
                // Only game ids that are safe as a single path segment get a shop link.
                val shopId = detail.gameId.trim().takeIf { id ->
                    !id.isBlank() && id.codePointCount(0, id.length) <= 32 &&
                        id.none { it == '/' || it == '\\' || Character.isISOControl(it) }
                }
                // The multi-argument URI constructor quotes characters that are illegal in a path,
                // and toASCIIString percent-encodes non-ASCII ones. For example, the id "a b"
                // becomes the segment "a%20b". Slashes are already excluded, so the id cannot add
                // path levels.
                val url = shopId?.let {
                    URI("https", "www.shop.example", "/city-explorer/shop/$it", null).toASCIIString()
                }
                if (url != null) {
                    // Resolved here, outside the semantics block, because stringResource can only
                    // be called from composition.
                    val description = stringResource(R.string.experience_open_shop_page)
                    FcDropdownMenuItem(
                        text = { Text(stringResource(R.string.experience_open_in_browser)) },
                        onClick = {
                            close()
                            try {
                                // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity
                                // context. If no app can view the link, the exception is swallowed
                                // and the menu simply stays closed.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            } catch (_: ActivityNotFoundException) {
                            }
                        },
                        modifier = Modifier.semantics {
                            // Gives the item the shop-page text as its accessibility description.
                            contentDescription = description
                        },
                    )
                }
            }
            // The close item always comes last; it closes the menu, then clears the open detail in
            // MainViewModel.
            FcDropdownMenuItem(
                text = { Text(stringResource(R.string.experience_close_detail)) },
                onClick = {
                    close()
                    viewModel.closeExperienceDetail()
                },
            )
        },
    )
}
/**
 * Decides which primary action the detail header offers and hosts the purchase menus. It resolves
 * the detail and derives a feedback label from the purchase phase when that phase belongs to this
 * game. It then picks an ExperiencePrimaryPhase and shows the audience menu, followed by the
 * payment-app menu.
 */
@Composable
fun ExperienceDetailPrimaryAction(
    viewModel: PlanetViewModel,
    enabled: Boolean,
    onStartGame: (String) -> Unit,
    onResumeSession: (String) -> Unit,
    explicitDetail: GameCatalogDetail? = null,
    explicitGameId: String? = null,
) {
    val context = LocalContext.current
    val orderSubject = stringResource(R.string.experience_order_subject)
    // A stable lambda returning the order subject, rebuilt only when the localized string changes.
    val purchaseSubject: () -> String = remember(orderSubject) { { orderSubject } }
    // Splits the snapshot into the merged detail and whether purchase data has been applied to it;
    // see resolveCatalogDetail.
    val (detail, isPurchaseResolved) = viewModel.resolveCatalogDetail(explicitGameId, explicitDetail)
    // Without a detail, only the menu shell with its close item is shown, and no purchase state is
    // read.
    if (detail == null) {
        ExperienceDetailMenus(null) {}
        return
    }

    // Non-null while the audience menu is open. It is keyed on the game id, so switching games
    // drops a half-open purchase.
    var formData by remember(detail.gameId) { mutableStateOf<GameCatalogDetail?>(null) }
    // The detail waiting for the payment app to be chosen.
    val providerChoice = remember(detail.gameId) { mutableStateOf<Any?>(null) }


    // A purchased entry counts as resumable only if purchase data is resolved, its game id
    // matches, it reports a recoverable session and its session id is not blank. Its session id is
    // what the continue action passes on.
    val resumable = viewModel.experiencePurchasedGames.firstOrNull { item ->
        isPurchaseResolved && item.gameId == detail.gameId &&
                item.hasRecoverableSession && item.recoverableSessionId.isNotBlank()
    }
    val sessionId = resumable?.recoverableSessionId
    val hasResumable = resumable != null
    val purchasePhase = viewModel.experiencePurchasePhase
    // Feedback applies only when the purchase in flight belongs to this game; for any other game
    // the phase reads as IDLE.
    val purchaseFeedbackPhase = purchasePhase.takeIf { viewModel.experiencePurchasingGameId == detail.gameId }
        ?: ExperiencePurchasePhase.IDLE

    // Restarts whenever the game or the feedback phase changes, which cancels any pending delay.
    // Cancelled and failed results stay visible for three seconds and are then cleared.
    LaunchedEffect(detail.gameId, purchaseFeedbackPhase) {
        if (purchaseFeedbackPhase != ExperiencePurchasePhase.CANCELLED &&
            purchaseFeedbackPhase != ExperiencePurchasePhase.FAILED
        ) {
            return@LaunchedEffect
        }
        delay(3_000)
        // Checked again after the delay, so a purchase started in the meantime, or a move to
        // another game, is not wiped.
        if (viewModel.experiencePurchasingGameId == detail.gameId &&
            viewModel.experiencePurchasePhase == purchaseFeedbackPhase
        ) {
            viewModel.clearPurchaseState()
        }
    }
    // IDLE maps to null, which lets DetailPrimaryAction choose its own text.
    val actionLabel = when (purchaseFeedbackPhase) {
        ExperiencePurchasePhase.ORDERING,
        ExperiencePurchasePhase.PAYING,
            -> stringResource(R.string.experience_creating_order)

        ExperiencePurchasePhase.SUCCESS -> stringResource(R.string.experience_redeemed)
        ExperiencePurchasePhase.CANCELLED -> stringResource(R.string.experience_payment_cancelled)
        // A non-blank server message takes priority over the local failure reason. Missing or
        // unlisted reasons get the generic failure text.
        ExperiencePurchasePhase.FAILED -> viewModel.experiencePurchaseServerMessage?.takeIf { it.isNotBlank() }
            ?: when (viewModel.experiencePurchaseFailReason) {
                ExperiencePurchaseFailReason.NOT_INSTALLED -> stringResource(R.string.experience_wechat_not_installed)
                ExperiencePurchaseFailReason.NOT_CONFIGURED -> stringResource(R.string.experience_wechat_payment_not_configured)
                ExperiencePurchaseFailReason.LAUNCH_FAILED -> stringResource(R.string.experience_unable_to_open_payment)
                ExperiencePurchaseFailReason.TIMEOUT -> stringResource(R.string.experience_payment_wait_timeout)
                ExperiencePurchaseFailReason.ORDER_EXPIRED -> stringResource(R.string.experience_order_expired)
                else -> stringResource(R.string.experience_purchase_failed)
            }

        ExperiencePurchasePhase.IDLE -> null
    }
    // The order of checks matters. An order or payment in flight for this game shows LOADING
    // before any ownership check. START or CONTINUE needs a blank or "active" game status,
    // isActiveOrShared, and either a status in activeStatuses or a resumable session.
    // Anything failing isActiveOrShared is PURCHASE; the rest is UNAVAILABLE.
    val primaryPhase = if (
        viewModel.experiencePurchasingGameId == detail.gameId &&
        (purchasePhase == ExperiencePurchasePhase.ORDERING || purchasePhase == ExperiencePurchasePhase.PAYING)
    ) {
        ExperiencePrimaryPhase.LOADING
    } else if ((detail.gameStatus.isEmpty() || detail.gameStatus == "active") && detail.isActiveOrShared &&
        (detail.purchaseStatus.lowercase() in activeStatuses || hasResumable)
    ) {
        // Example: a detail that passes the check above with a status that does not contain
        // "in_progress" and no resumable session gets START. An "in_progress" status or a
        // resumable session gets CONTINUE instead.
        if (!detail.purchaseStatus.contains("in_progress") && !hasResumable) ExperiencePrimaryPhase.START
        else ExperiencePrimaryPhase.CONTINUE
    } else if (!detail.isActiveOrShared) {
        ExperiencePrimaryPhase.PURCHASE
    } else {
        // UNAVAILABLE covers details that are active or shared but fail the game-status or
        // purchase-status test, for example a game status other than blank or "active".
        ExperiencePrimaryPhase.UNAVAILABLE
    }
    Box {
        // The primary action and a divider go into the tertiary slot, above the browser link and
        // close items that ExperienceDetailMenus adds.
        ExperienceDetailMenus(detail) { closeActions ->
            DetailPrimaryAction(
                phase = primaryPhase,
                detail = detail,
                controlLoading = viewModel.experienceControlLoading,
                label = actionLabel,
                purchaseSucceeded = purchaseFeedbackPhase == ExperiencePurchasePhase.SUCCESS,
                onPurchase = {
                    closeActions()
                    formData = detail
                },
                // Starting or continuing also lets a seen purchase's "Redeemed" feedback go.
                onStart = SquareButtonClick(closeActions, purchaseFeedbackPhase, viewModel, null, onResumeSession, onStartGame, detail) as () -> Unit,
                onContinue = SquareButtonClick(closeActions, purchaseFeedbackPhase, viewModel, sessionId, onResumeSession, onStartGame, detail) as () -> Unit,
            )
            // Separates the primary action from the items that ExperienceDetailMenus appends after
            // it.
            ListItemDivider(0.dp)
        }

        // Captured before the menu so that onSelect still has the detail after it clears formData.
        val pendingPurchase = formData
        ExperiencePurchaseMenu(
            expanded = pendingPurchase != null,
            onSelect = { mode ->
                formData = null
                // The payment app is chosen next.
                providerChoice.value = pendingPurchase
            },
            onDismissRequest = { formData = null },
        )
        // WeChat Pay or Alipay: the order goes to the one chosen. enabled is passed through as given;
        // without it the choice only closes the menu.
        val choose = GraphicsLayerAnimationLambda(!enabled, {}, providerChoice.value as GameCatalogDetail?, viewModel, providerChoice)
        val payByWechat = remember(choose) { OptionSelectAction(choose, 0) }
        val payByAlipay = remember(choose) { OptionSelectAction(choose, 1) }
        // The payment-app menu stays open while providerChoice holds a detail; dismissing it
        // clears the choice.
        FcDropdownMenu(providerChoice.value != null, { providerChoice.value = null }) {
            FcDropdownMenuItem(text = { Text(stringResource(R.string.experience_pay_wechat)) }, onClick = { payByWechat.invoke() })
            FcDropdownMenuItem(text = { Text(stringResource(R.string.experience_pay_alipay)) }, onClick = { payByAlipay.invoke() })
        }
    }

}
/**
 * Full detail screen: resolves the detail and lays out the selected page under a floating header.
 * Outside full screen, that header holds a back control and the primary action. In full screen
 * there is no header, content starts below the status bar and ribbon inset, and the bottom is
 * padded by the visible drawer height.
 */
@Composable
fun ExperienceDetailScreen(
    viewModel: PlanetViewModel,
    visible: Boolean,
    onClose: () -> Unit,
    onStartGame: (String) -> Unit,
    onResumeSession: (String) -> Unit,
    explicitDetail: GameCatalogDetail? = null,
    explicitGameId: String? = null,
    fullScreen: Boolean = false,
) {
    val density = LocalDensity.current
    val statusBarTopPx = WindowInsets.statusBars.getTop(density)
    val statusBarTopDp = with(density) { statusBarTopPx.toDp() }
    // The header height is the ribbon inset plus the status bar's top inset, in dp. Content begins
    // one loose spacing below it.
    val detailHeaderHeightDp = mainRibbonContentInset() + statusBarTopDp
    val detailContentTopDp =
        FcSpacing.loose + detailHeaderHeightDp
    // Only full screen reserves bottom space for the drawer; otherwise pages get no bottom inset.
    val bottomInset = if (fullScreen) drawerVisibleHeight() else 0.dp
    val detail = viewModel.resolveCatalogDetail(explicitGameId, explicitDetail).game
    // When no detail resolves, an error message fills the remaining height. The back control
    // appears only outside full screen; full screen uses a spacer of the same top offset instead.
    if (detail == null) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()) {
                if (fullScreen) {
                    Spacer(Modifier.height(detailContentTopDp))
                } else {
                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            FcSpacing.loose
                        ), verticalAlignment = Alignment.Top) {
                        ActivityPanelTopControl(
                            icon = Icons.Rounded.ChevronLeft,
                            contentDescription = stringResource(R.string.return_str),
                            iconSize = 36.dp,
                            onClick = onClose,
                        )
                    }

                }
                ExperienceMessageState(
                    icon = Icons.Filled.SearchOff,
                    title = stringResource(R.string.experience_details_loading_failed),
                    subtitle = stringResource(R.string.experience_request_failed_refresh),
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                )
            }

        }
        return
    }

    val mainViewModel: MainViewModel = viewModel()
    val noNotice = detail.playNotice?.visibleItems.isNullOrEmpty()

    // Same rule as ExperienceDetailMenus: without notice items the overview is forced, whatever
    // page is stored for this game.
    val targetPage = if (noNotice) ExperiencePageIndex.OVERVIEW
    else mainViewModel.experiencePageIndexByGameId[detail.gameId] ?: ExperiencePageIndex.OVERVIEW
    // Parsed once per layout value. Malformed JSON yields null instead of throwing, and the pages
    // then get a null layout.
    val dynamicLayout = remember(detail.dynamicLayout) {
        runCatching { Gson().fromJson(detail.dynamicLayout, DynamicLayout::class.java) }.getOrNull()
    }
    val backdropState = rememberProgressiveBackdrop()
    val contentDensity = LocalDensity.current
    // Initial estimate of the header height: two loose paddings plus 45dp for the control row. It
    // is used until onSizeChanged reports the real height, and in full screen, which has no
    // header, it is never replaced.
    val headerBaseHeightDp = FcSpacing.loose * 2 + 45.dp

    // Reset to the estimate when density changes, because the stored value is in pixels.
    var headerHeightPx by remember(contentDensity) {
        mutableIntStateOf(
            with(contentDensity) { headerBaseHeightDp.roundToPx() },
        )
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(modifier = Modifier.fillMaxSize()) {


            // Changing targetPage animates between pages. The content is registered as the
            // backdrop source that the header's progressiveBackdrop reads through the shared
            // backdropState.
            BlurReplaceAnimatedContent(
                targetState = targetPage,
                modifier = Modifier.fillMaxSize().progressiveBackdropSource(backdropState, true),
                label = "experiencePage",
                initialScale = 1f,
            ) { page ->
                ExperienceDetailPage(
                    page = page,
                    detail = detail,
                    dynamicLayout = dynamicLayout,
                    fullScreen = fullScreen,
                    contentTop = detailContentTopDp,
                    bottomInset = bottomInset,
                    headerHeight = with(contentDensity) { headerHeightPx.toDp() },
                )
            }
            if (fullScreen.not()){
                // The measured height of this row, padding included, feeds headerHeightPx and
                // therefore each page's top gap.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .onSizeChanged { size -> headerHeightPx = size.height }
                        .progressiveBackdrop(backdropState)
                        .padding(
                            FcSpacing.loose
                        ),

                    ) {
                    ActivityPanelTopControl(
                        icon = Icons.Rounded.ChevronLeft,
                        contentDescription = stringResource(R.string.return_str),
                        iconSize = 36.dp,
                        onClick = onClose,
                    )

                    // The spacer pushes the primary action to the trailing edge; the screen's
                    // visible flag is passed on as enabled.
                    Spacer(Modifier.weight(1f))
                    ExperienceDetailPrimaryAction(
                        viewModel = viewModel,
                        enabled = visible,
                        onStartGame = onStartGame,
                        onResumeSession = onResumeSession,
                        explicitDetail = explicitDetail,
                        explicitGameId = explicitGameId,
                    )
                }
            }
        }
    }

}



/**
 * One page of the experience detail (ExperienceDetailPageContent). In full screen its top gap
 * follows contentTop; otherwise it follows the measured header height.
 */
@Composable
private fun ExperienceDetailPage(
    page: ExperiencePageIndex,
    detail: GameCatalogDetail,
    dynamicLayout: DynamicLayout?,
    fullScreen: Boolean,
    contentTop: Dp,
    bottomInset: Dp,
    headerHeight: Dp,
) {
    val density = LocalDensity.current
    // The pixel state is recreated whenever the header height or density changes, so the page
    // content always starts from the latest measurement.
    val headerHeightPx = remember(headerHeight, density) { mutableIntStateOf(with(density) { headerHeight.roundToPx() }) }
    // ExperienceDetailPageContent returns a function, which is then invoked with the page to
    // render.
    ExperienceDetailPageContent(fullScreen, contentTop, density, detail, dynamicLayout, bottomInset, headerHeightPx)(page)
}

/**
 * Centred spinner with a label beneath it, spaced by twice the grid seam.
 */
@Composable
internal fun ExperienceLoadingState(label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam * 2, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Centred icon, title, optional subtitle and optional action. A null or blank subtitle is skipped,
 * and the action gets a small spacer above it.
 */
@Composable
internal fun ExperienceMessageState(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
    action: (@Composable (() -> Unit))? = null,
) {
    Column(
        modifier = modifier.padding(FcSpacing.loose),
        verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
        if (action != null) {
            Spacer(Modifier.height(4.dp))
            action()
        }
    }
}

/**
 * Collects launch commands for as long as this is composed; ExperiencePayLaunchCollector hands
 * each order to the WeChat or Alipay SDK.
 */
@Composable
fun ExperiencePayLaunchEffect(viewModel: PlanetViewModel) {
    val context = LocalContext.current
    // Unwraps ContextWrapper layers until an Activity is reached. If the chain ends without one,
    // activity is null and the collector receives it as is.
    val activity = remember(context) {
        var current = context
        while (current is ContextWrapper && current !is Activity) {
            current = current.baseContext
        }
        current as? Activity
    }

    // Collection restarts when the view model or context changes and stops when this effect leaves
    // composition, so launch commands are handled only while it is composed.
    LaunchedEffect(viewModel, context) {
        viewModel.experienceLaunchCommands.collect(ExperiencePayLaunchCollector(viewModel, context, activity, this))
    }
}





/**
 * The poster prefers the icon URL and falls back to the cover. When both are blank it draws a
 * placeholder icon with the game name, or a placeholder string if the name is blank too.
 */
@Composable
internal fun ExperiencePoster(detail: GameCatalogDetail, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = createSquircleShape(FcRadii.card),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        val imageUrl = detail.iconUrl.takeIf { it.isNotBlank() } ?: detail.cover
        if (imageUrl.isNotBlank()) {
            HdrAsyncImage(
                model = imageUrl,
                contentDescription = detail.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(FcSpacing.tight),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.Image, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(8.dp))
                Text(
                    text = detail.name.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.experience_game_name_placeholder),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * Audience menu for a purchase: the first item reports "self" and the second "share" through
 * onSelect.
 */
@Composable
internal fun ExperiencePurchaseMenu(
    expanded: Boolean,
    onSelect: (String) -> Unit,
    onDismissRequest: () -> Unit,
) {
    FcDropdownMenu(expanded, onDismissRequest) {
        FcDropdownMenuItem(
            text = { Text(stringResource(R.string.experience_purchase_for_self)) },
            onClick = { onSelect("self") },
        )
        FcDropdownMenuItem(
            text = { Text(stringResource(R.string.experience_purchase_for_sharing)) },
            onClick = { onSelect("share") },
        )
    }
}
/**
 * Purchases screen: loads purchases and shows a loading state, an empty state, or a card deck of
 * posters with a footer for the selected card. The selected index lives in the view model, so it
 * survives leaving the screen.
 */
@Composable
fun ExperiencePurchasesScreen(
    viewModel: PlanetViewModel,
    onOpenDetail: (GameCatalogDetail) -> Unit,
) {
    // Runs on each entry into composition, whatever is already loaded.
    LaunchedEffect(Unit) { viewModel.loadExperiencePurchases() }
    val purchases = viewModel.experiencePurchasedGames
    // Keeps the stored page inside the list when its size changes. With 3 purchases a stored page
    // of 5 becomes 2, and with none it becomes 0.
    LaunchedEffect(purchases.size) {
        viewModel.experiencePurchasedPage =
            viewModel.experiencePurchasedPage.coerceIn(
                0,
                (purchases.lastIndex).coerceAtLeast(0)
            )
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().padding(FcSpacing.loose), horizontalAlignment = Alignment.CenterHorizontally) {
           // The spinner appears only while loading with nothing to show; a reload over existing
           // items keeps the deck on screen.
           if (viewModel.experiencePurchasesLoading && purchases.isEmpty()) {
                ExperienceLoadingState(stringResource(R.string.experience_loading_purchases), Modifier.fillMaxSize())
            } else if (purchases.isEmpty()) {
                ExperienceMessageState(
                    icon = Icons.Filled.ShoppingBag,
                    title = stringResource(R.string.experience_no_purchases),
                    subtitle = stringResource(R.string.experience_no_purchases_hint),
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                val wideLayout = isWideLayout()
                val leadingWidth = leadingColumnWidth()
                // Wide layouts put the footer in the leading column beside the deck; otherwise it sits below.
                val deckLayoutPolicy = remember(wideLayout, leadingWidth) {
                    MeasurePolicy { measurables, constraints ->
                        val loose = constraints.copy(minWidth = 0, minHeight = 0)
                        val width = constraints.maxWidth
                        val height = constraints.maxHeight
                        if (wideLayout) {
                            // Example: a width of 1000px and a leading width of 300px give a 300px
                            // footer column at x 0, centred vertically, and a 700px deck placed at
                            // x 300. The leading width is clamped so the deck width never goes
                            // negative.
                            val footerWidth = leadingWidth.roundToPx().coerceIn(0, width)
                            val footer = measurables[1].measure(loose.copy(maxWidth = footerWidth))
                            val deck = measurables[0].measure(loose.copy(maxWidth = width - footerWidth))
                            layout(width, height) {
                                deck.place(footerWidth, 0)
                                footer.place(0, (height - footer.height) / 2)
                            }
                        } else {
                            // The footer is measured first because the deck's height depends on
                            // it. A height of 800px with a 120px footer leaves the deck 680px, and
                            // the footer is placed at y 680.
                            val footer = measurables[1].measure(loose)
                            val deck = measurables[0].measure(loose.copy(maxHeight = (height - footer.height).coerceAtLeast(0)))
                            layout(width, height) {
                                deck.place(0, 0)
                                footer.place(0, height - footer.height)
                            }
                        }
                    }
                }
                // Child order matters: the policy reads the deck as measurables[0] and the footer
                // box as measurables[1].
                Layout(
                    content = {
                        StackedCardDeck(
                            purchases.size,
                            viewModel.experiencePurchasedPage,
                            { viewModel.experiencePurchasedPage = it },
                            { index -> purchases.getOrNull(index)?.let { onOpenDetail(it.toCatalogDetail()) } },
                            Modifier.fillMaxSize(),
                        ) { index ->
                            ExperiencePoster(purchases[index].toCatalogDetail(), Modifier.fillMaxSize())
                        }
                        Box(Modifier.fillMaxWidth()) {
                            // The purchases footer hides the price.
                            purchases.getOrNull(viewModel.experiencePurchasedPage)?.let { purchase ->
                                ShopSelectedFooter(purchase.toCatalogDetail(), viewModel, showPrice = false)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    measurePolicy = deckLayoutPolicy,
                )
            }
        }
    }
}

/**
 * Shop screen: loads the shop and purchase lists if they are empty. It then shows a loading state,
 * an error with retry, an empty state, or a card deck with the selected game's footer, and reports
 * deck touches through onDeckDrag.
 */
@Composable
fun ExperienceShopScreen(
    viewModel: PlanetViewModel,
    onClose: () -> Unit,
    onOpenPurchases: () -> Unit,
    onOpenDetail: (GameCatalogDetail) -> Unit,
    onDeckDrag: (Boolean) -> Unit = {}
) {
    LaunchedEffect(Unit) {
        // Each list is fetched only when empty, so returning to the screen reuses data already
        // held by the view model.
        if (viewModel.experienceShopGames.isEmpty()) viewModel.loadExperienceShopGames()
        if (viewModel.experiencePurchasedGames.isEmpty()) viewModel.loadExperiencePurchases()
    }
    // Resets the drag flag when the screen leaves composition, because a touch in progress at that
    // moment gets no up event here.
    DisposableEffect(Unit) { onDispose { onDeckDrag(false) } }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().navigationBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(
                    start = FcSpacing.loose,
                    top = FcSpacing.loose,
                    end = FcSpacing.loose,
                    bottom = FcSpacing.extraLine * 1.5f,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ActivityPanelTopControl(
                    icon = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.experience_close),
                    onClick = onClose,
                )
                Spacer(Modifier.weight(1f))
                val purchasesInteraction = remember { MutableInteractionSource() }
                Text(
                    text = stringResource(R.string.experience_my_purchases),
                    color = FcColors.onBackground,
                    style = FcTextStyle.BOLD.textStyle(),
                    modifier = Modifier.clickable(
                        interactionSource = purchasesInteraction,
                        indication = null,
                        onClick = onOpenPurchases,
                    ),
                )
            }
            val games = viewModel.experienceShopGames
            if (viewModel.experienceCatalogLoading && games.isEmpty()) {
                ExperienceLoadingState(stringResource(R.string.experience_loading_shop), Modifier.fillMaxWidth().weight(1f))
            } else if (games.isEmpty()) {
                // A non-null shop error shows its text with a retry button that reloads the shop
                // list. Without an error, the empty list is reported as having nothing available.
                val shopError = viewModel.experienceShopError
                if (shopError != null) {
                    ExperienceMessageState(
                        icon = Icons.Filled.Map,
                        title = stringResource(R.string.experience_catalog_refresh_failed),
                        subtitle = shopError,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        action = {
                            TextButton(onClick = { viewModel.loadExperienceShopGames() }) {
                                Text(stringResource(R.string.experience_retry))
                            }
                        },
                    )
                } else {
                    ExperienceMessageState(
                        icon = Icons.Filled.TravelExplore,
                        title = stringResource(R.string.experience_no_available_experience),
                        subtitle = stringResource(R.string.experience_try_later),
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                }
            } else {
                // The selected page is local state and starts at 0 each time the deck enters
                // composition. It is clamped like the purchases page whenever the list size
                // changes.
                var page by remember { mutableIntStateOf(0) }
                LaunchedEffect(games.size) {
                    page = page.coerceIn(0, games.lastIndex.coerceAtLeast(0))
                }
                // Deck fills the space above the footer, the footer sits at the bottom.
                val deckLayoutPolicy = remember {
                    MeasurePolicy { measurables, constraints ->
                        val loose = constraints.copy(minWidth = 0, minHeight = 0)
                        val width = constraints.maxWidth
                        val height = constraints.maxHeight
                        // Same footer-first measurement as the narrow purchases layout; this
                        // screen has no wide variant.
                        val footer = measurables[1].measure(loose)
                        val deck = measurables[0].measure(loose.copy(maxHeight = (height - footer.height).coerceAtLeast(0)))
                        layout(width, height) {
                            deck.place(0, 0)
                            footer.place(0, height - footer.height)
                        }
                    }
                }
                Layout(
                    content = {
                        StackedCardDeck(
                            games.size,
                            page,
                            { page = it },
                            { index -> games.getOrNull(index)?.let(onOpenDetail) },
                            Modifier.fillMaxSize().pointerInput(Unit) {
                                // Observes touches without consuming them. With requireUnconsumed
                                // = false the down is seen even if the deck consumes it, and the
                                // flag stays true from the first down until the pointer lifts or
                                // the gesture is cancelled.
                                awaitEachGesture {
                                    awaitFirstDown(requireUnconsumed = false)
                                    onDeckDrag(true)
                                    waitForUpOrCancellation()
                                    onDeckDrag(false)
                                }
                            },
                        ) { index ->
                            ExperiencePoster(games[index], Modifier.fillMaxSize())
                        }
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                            // The shop footer shows the price.
                            games.getOrNull(page)?.let { detail ->
                                ShopSelectedFooter(detail, viewModel)
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(start = FcSpacing.loose, end = FcSpacing.loose, bottom = FcSpacing.loose),
                    measurePolicy = deckLayoutPolicy,
                )
            }
        }
    }
}
/**
 * One-line summary and status row shown under the deck for the selected game. The price appears
 * only when requested and when it is finite and not negative, with 0.0 shown as free.
 */
@Composable
internal fun ShopSelectedFooter(
    detail: GameCatalogDetail,
    viewModel: PlanetViewModel,
    showPrice: Boolean = true,
) {
    // Any purchase of this game that reports a recoverable session counts here; the session id is
    // not checked.
    val hasRecoverableSession =
        viewModel.experiencePurchasedGames.any { purchase ->
            purchase.gameId == detail.gameId && purchase.hasRecoverableSession
        }
    // An ordinary active purchase is owned, not "expired" or "used" (exact match), and has
    // remaining days or an expiry time. Only such a purchase shows the remaining count, clamped to
    // zero or more.
    val isOrdinaryActive =
        detail.purchased &&
            !(detail.purchaseStatus in setOf("expired", "used")) &&
            (detail.purchaseRemainingDays > 0 || detail.purchaseExpireTime.isNotBlank())
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = detail.summary,
            color = FcColors.onBackground.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight),
        ) {
            if (showPrice) {
                detail.price?.takeIf { it.isFinite() && it >= 0 }?.let { price ->
                    Text(
                        text = if (price == 0.0) stringResource(R.string.experience_free)
                        else stringResource(R.string.experience_amount, price.formatAmount()),
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                    )
                }
            }
            if (isOrdinaryActive) {
                Text(
                    text = stringResource(R.string.experience_remaining_qualification, detail.purchaseRemainingDays.coerceAtLeast(0)),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
            // The status text appears for anything that is not ordinarily active. It also appears
            // for ordinary purchases that have a recoverable session or an exact "in_progress"
            // status.
            if (!isOrdinaryActive || hasRecoverableSession || detail.purchaseStatus == "in_progress") {
                val context = LocalContext.current
                Text(
                    text = when {
                        detail.shared && detail.isActiveOrShared -> context.getString(R.string.experience_shared_qualification)
                        !detail.isPurchasedNotShared -> context.getString(
                            if (detail.gameStatus == "disabled") R.string.experience_unavailable_game
                            else R.string.experience_view_details
                        )
                        hasRecoverableSession -> context.getString(R.string.experience_continue_play)
                        detail.purchaseStatus.lowercase() == "used" -> context.getString(R.string.experience_unavailable_used)
                        detail.purchaseStatus.lowercase() == "in_progress" -> context.getString(R.string.experience_payment_in_progress)
                        detail.purchaseStatus.lowercase() == "expired" -> context.getString(R.string.experience_unavailable_expired)
                        detail.purchaseRemainingDays > 0 -> context.getString(R.string.experience_remaining_days, detail.purchaseRemainingDays)
                        detail.purchaseExpireTime.isNotBlank() -> context.getString(R.string.experience_expires_at, detail.purchaseExpireTime)
                        else -> context.getString(R.string.experience_redeemed)
                    },
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Merges catalog and purchase data into one snapshot for a game. The base detail is the map detail
 * when it matches, else a lookup by explicit id in the shop list and then the purchases list, else
 * the passed detail or the selected game. isPurchaseResolved tells callers whether the purchase
 * fields reflect loaded purchases.
 */
fun PlanetViewModel.resolveCatalogDetail(
    gameId: String?,
    detail: GameCatalogDetail?,
): CatalogDetailSnapshot {
    val mapDetail = experienceMapDetail
    // The map detail matches the explicit id or, when no id is given, the id of the passed detail.
    val mapGame = mapDetail.game?.takeIf {
        it.gameId == gameId || (gameId == null && it.gameId == detail?.gameId)
    }
    val base = mapGame ?: if (gameId != null) {
        experienceShopGames.firstOrNull { it.gameId == gameId }
            ?: experiencePurchasedGames.firstOrNull { it.gameId == gameId }?.toCatalogDetail()
    } else {
        detail ?: experienceSelectedGame
    }
    // Purchase data only overrides the catalog once purchases are loaded and newer than the map detail.
    val isPurchaseResolved = if (experiencePurchasesLoaded) {
        // Example: with purchases loaded and a detail passed in, a map detail at purchase revision
        // 4 and a view model at revision 5 give true, while both at 5 give false. Without a
        // matching map game or a passed detail, loaded purchases are enough.
        if (mapGame != null || detail != null) {
            mapDetail.game != null && experiencePurchaseRevision > mapDetail.loadedPurchaseRevision
        } else {
            true
        }
    } else {
        false
    }
    // With no base the snapshot holds a null detail but still reports the resolved flag.
    if (base == null) return CatalogDetailSnapshot(null, isPurchaseResolved)
    val purchase = experiencePurchasedGames.firstOrNull { it.gameId == base.gameId }
    // Resolved with no matching purchase entry clears every purchase field, so the game no longer
    // reads as owned or shared.
    val resolved = when {
        // A matching purchase overrides every purchase field. purchased is true only for unshared
        // entries whose status is exactly "active" or "in_progress".
        purchase != null && isPurchaseResolved -> base.copy(
            shared = purchase.shared,
            ticketOwnerUserCode = purchase.ticketOwnerUserCode,
            purchased = !purchase.shared && purchase.purchaseStatus in setOf("active", "in_progress"),
            purchaseStatus = purchase.purchaseStatus,
            purchaseExpireTime = purchase.expireTime,
            purchaseRemainingDays = purchase.remainingDays,
        )
        // While unresolved, the base is returned untouched and keeps whatever purchase fields it
        // came with.
        !isPurchaseResolved -> base
        else -> base.copy(
            shared = false,
            ticketOwnerUserCode = "",
            purchased = false,
            purchaseStatus = "",
            purchaseExpireTime = "",
            purchaseRemainingDays = 0,
        )
    }
    return CatalogDetailSnapshot(resolved, isPurchaseResolved)
}

/**
 * Converts a purchase entry into a catalog detail, marking it purchased whenever it is not shared,
 * without looking at its status. Arguments are positional, so their order must match
 * GameCatalogDetail's constructor.
 */
fun GamePurchaseDetail.toCatalogDetail(): GameCatalogDetail {
    val purchased = !shared
    return GameCatalogDetail(
        shared,
        ticketOwnerUserCode,
        gameId,
        name,
        cover,
        iconUrl,
        summary,
        dynamicLayout,
        price,
        gameStatus,
        platform,
        storeProvider,
        environment,
        storeProductId,
        purchased,
        purchaseStatus,
        expireTime,
        remainingDays,
    )
}
