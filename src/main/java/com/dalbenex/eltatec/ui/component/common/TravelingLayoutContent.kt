/*
 * Shares one rendered layout tree for each content code among the composables that show the same
 * card in a feed slot, a detail slot or an in-flight stage. Each TravelingLayoutSlot registers
 * itself in a TravelingLayoutContent taken from TravelingCards.layouts, publishes its parameters,
 * and composes the movable content only when it is the newest owner of the preferred role and the
 * code is not in flight. TravelingLayoutOnStage composes that same content at stage size during a
 * flight. When a slot is disposed, its role passes to a remaining holder, and the registry entry
 * is dropped once it is unheld. Every path ends in RenderTravelingLayout.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.utils.DynamicLayoutContent
import com.dalbenex.eltatec.utils.DynamicLayoutContentState
import com.dalbenex.eltatec.utils.DynamicLayoutPresentation

/**
 * Per-content-code registry of slot holders and their parameters, plus the single movable tree
 * they pass between them.
 */
class TravelingLayoutContent {

    /**
     * Keeps insertion order, so the last entry with a role is the most recently registered holder
     * of that role.
     */
    val holders = LinkedHashMap<Any?, TravelingCardRole>()

    /**
     * Compose state, so slots that compare themselves with the owner recompose when ownership
     * moves.
     */
    var feedOwner: Any? by mutableStateOf(null)

    var detailOwner: Any? by mutableStateOf(null)

    /**
     * Shared by the live tree and by the hidden detail measurement pass.
     */
    val state = DynamicLayoutContentState()

    /**
     * Plain fields written from SideEffect after composition; the stage reads them to size and
     * configure the tree.
     */
    var feed: TravelingLayoutParameters? = null

    var detail: TravelingLayoutParameters? = null

    // Play url chosen inside the layout; it wins over the url carried by the parameters.
    internal var playUrl: String? by mutableStateOf(null)

    // Movable so the same layout tree can move between the feed slot, the detail slot and the stage.
    val content: @Composable (TravelingLayoutParameters) -> Unit = movableContentOf { parameters: TravelingLayoutParameters ->
        RenderTravelingLayout(
            parameters.copy(
                playUrl = playUrl ?: parameters.playUrl,
                updatePlayUrl = { url ->
                    playUrl = url
                    parameters.updatePlayUrl?.invoke(url)
                },
                onNaturalHeightChange = remember(parameters) {
                    { height -> parameters.onNaturalHeightChange?.invoke(height) }
                }
            ),
            state
        )
    }

    /** Lets [owner] go: its role falls to the newest remaining holder, and an unheld entry leaves the registry. */
    fun releaseSlot(owner: Any?, contentCode: String) {
        // Example: holders A and B are FEED and B owns FEED; releasing B makes A the owner, and
        // releasing A as well sets feedOwner to null.
        holders.remove(owner)
        if (feedOwner === owner) {
            feedOwner = holders.entries
                .lastOrNull { it.value == TravelingCardRole.FEED }?.key
        }
        if (detailOwner === owner) {
            detailOwner = holders.entries
                .lastOrNull { it.value == TravelingCardRole.DETAIL }?.key
        }
        // The entry stays while a flight still uses this code, and the identity check leaves alone
        // a newer instance registered under the same code.
        if (holders.isEmpty() &&
            TravelingCards.flight?.contentCode != contentCode &&
            TravelingCards.layouts[contentCode] === this
        ) {
            TravelingCards.layouts.remove(contentCode)
        }
    }
}

@Composable
internal fun TravelingLayoutOnStage(contentCode: String, width: Float, height: Float, showDetail: Boolean) {
    val content = TravelingCards.layouts[contentCode] ?: return
    // Prefers the role being shown, otherwise falls back to whichever role has published
    // parameters; with none, nothing is drawn.
    val params = (if (showDetail) content.detail else content.feed)
        ?: content.feed
        ?: content.detail
        ?: return
    content.content(
        params.copy(
            width = width,
            height = height,
            presentation = if (showDetail) {
                DynamicLayoutPresentation.FullContent
            } else {
                DynamicLayoutPresentation.FixedPreview
            },
            isActive = true
        )
    )
}

/**
 * Renders the current feed/detail candidate for a stable content code.
 */
@Composable
internal fun TravelingLayoutSlot(
    contentCode: String,
    role: TravelingCardRole,
    parameters: TravelingLayoutParameters
) {
    // A blank code cannot be shared, so the layout renders privately with its own state.
    if (contentCode.isBlank()) {
        RenderTravelingLayout(parameters, remember { DynamicLayoutContentState() })
        return
    }

    val content = remember(contentCode) {
        TravelingCards.layouts.getOrPut(contentCode) { TravelingLayoutContent() }
    }
    // Identity token for this slot in holders and in the owner fields.
    val owner = remember { Any() }

    // Keyed on role, so a role change disposes the old registration and registers the slot again
    // as newest.
    DisposableEffect(content, owner, role) {
        // The newest holder of a role takes ownership of it.
        content.holders[owner] = role
        when (role) {
            TravelingCardRole.FEED -> content.feedOwner = owner
            TravelingCardRole.DETAIL -> content.detailOwner = owner
        }
        onDispose {
            content.releaseSlot(owner, contentCode)
        }
    }

    // Parameters are published only after a committed composition.
    SideEffect {
        when (role) {
            TravelingCardRole.FEED -> content.feed = parameters
            TravelingCardRole.DETAIL -> content.detail = parameters
        }
    }

    val isTravelling = TravelingCards.isInFlight(contentCode)
    val hasFeedOwner = content.feedOwner != null
    // The detail slot takes the tree once this code becomes the detail code, or when no feed
    // holder exists.
    val preferredRole = if (TravelingCards.detailContentCode != contentCode && hasFeedOwner) {
        TravelingCardRole.FEED
    } else {
        TravelingCardRole.DETAIL
    }
    val isLiveOwner = when (role) {
        TravelingCardRole.FEED -> content.feedOwner === owner
        TravelingCardRole.DETAIL -> content.detailOwner === owner
    }

    when {
        // Outside a flight, only one slot composes the movable content, so the tree is not
        // composed in two places.
        !isTravelling && role == preferredRole && isLiveOwner -> content.content(parameters)
        role == TravelingCardRole.DETAIL -> {
            // Keep the hidden detail tree measured at its own size.
            RenderTravelingLayout(
                parameters.copy(
                    presentation = DynamicLayoutPresentation.Measurement
                ),
                content.state
            )
        }
        else -> Spacer(modifier = Modifier.fillMaxSize())
    }
}

/**
 * Forwards the parameters to DynamicLayoutContent, mapping openSquarePost, onNaturalHeightChange,
 * cachedNaturalHeight and playbackPageState to that call's own parameter names.
 */
@Composable
fun RenderTravelingLayout(
    params: TravelingLayoutParameters,
    state: DynamicLayoutContentState
) {
    DynamicLayoutContent(
        dynamicLayout = params.layout,
        modifier = Modifier.fillMaxSize(),
        fixedWidth = params.width,
        fixedHeight = params.height,
        squareChannelOnclick = params.squareChannelOnclick,
        nickname = params.nickname,
        page = params.page,
        currentPage = params.currentPage,
        playUrl = params.playUrl,
        updatePlayUrl = params.updatePlayUrl,
        searchUserClick = params.searchUserClick,
        onContentTap = params.onContentTap,
        squarePostId = params.squarePostId,
        onOpenPost = params.openSquarePost,
        presentation = params.presentation,
        isActive = params.isActive,
        onScaleChanged = params.onNaturalHeightChange,
        cachedNaturalHeightPx = params.cachedNaturalHeight,
        currentPageState = params.playbackPageState,
        contentState = state
    )
}
