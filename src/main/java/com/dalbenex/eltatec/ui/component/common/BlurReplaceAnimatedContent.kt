/*
 * Swaps, shows and stacks Compose content behind a shared layer that animates scale, alpha and
 * blur from an EnterExitState transition. BlurReplaceAnimatedContent runs AnimatedContent over a
 * plain or seekable transition. BlurReplaceAnimatedVisibility does the same for show and hide, and
 * KeptPageStack gives each retained page its own seekable EnterExitState and drives all of them
 * from one effect. Each child passes its AnimatedVisibilityScope to blurReplaceLayer, and every
 * transition is reported through TrackBlurReplaceTransition while the debug overlay is visible.
 * When a PageSeekControl has a non-null fraction, the transitions follow it. Once the fraction
 * turns null, they animate from that point to the end.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalbenex.eltatec.ui.component.debug.DebugPerformanceMonitor
import com.dalbenex.eltatec.ui.component.debug.DebugPerformanceOverlayController
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

/** Whether the enclosing [KeptPageStack] page is the top of the stack. */
val LocalKeptPageActive: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Whether the enclosing [KeptPageStack] page is the top page, the page right below it, or a page
 * heading to visible.
 */
val LocalKeptPageHoldsMedia: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Picks a transition source (seekable state or updateTransition), feeds it to AnimatedContent, and
 * wraps each child in blurReplaceLayer. onTransitionSettled fires whenever the transition's
 * current state catches up with its target.
 */
@Composable
fun <S> BlurReplaceAnimatedContent(
    targetState: S,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.Center,
    label: String = "BlurReplaceAnimatedContent",
    contentKey: (targetState: S) -> Any? = { it },
    animationSpec: FiniteAnimationSpec<Float> = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
    initialScale: Float = 0f,
    transitionSpec: AnimatedContentTransitionScope<S>.() -> ContentTransform = {
        (fadeIn(tween(220, 90)) togetherWith fadeOut(tween(90)))
            .using(SizeTransform(clip = false))
    },
    contentModifier: Modifier = Modifier.fillMaxSize(),
    seekable: Boolean = false,
    visible: Boolean = false,
    animate: Boolean = true,
    blurEnabled: Boolean = true,
    onTransitionSettled: ((S) -> Unit)? = null,
    contentLocal: ProvidableCompositionLocal<AnimatedVisibilityScope?>? = null,
    seek: PageSeekControl? = null,
    blurFraction: ((S) -> Float)? = null,
    sizeSpec: FiniteAnimationSpec<IntSize>? = null,
    blurRadius: Float = 2f,
    fadeSpec: FiniteAnimationSpec<Float>? = null,
    blurSpec: FiniteAnimationSpec<Float>? = null,
    content: @Composable (targetState: S) -> Unit,
) {
    // With animation off there is no transition. The content is shown directly in a TopStart box,
    // and the callback runs once for each distinct targetState, the first composition included.
    if (!animate) {
        LaunchedEffect(targetState) { onTransitionSettled?.invoke(targetState) }
        Box(modifier = modifier.then(contentModifier), contentAlignment = Alignment.TopStart) {
            content(targetState)
        }
        return
    }
    val transition: Transition<S> =
        if (seekable) {
            // Remembered without keys, so the state is built once from the first targetState.
            // Later targets reach it only through the effect below.
            val transitionState = remember { SeekableTransitionState(targetState) }
            // Restarts on every new targetState, which cancels any seek or animation still running
            // for the previous target.
            LaunchedEffect(targetState, transitionState) {
                // If a seek control exists but is idle and the state already rests on targetState
                // while heading elsewhere, the target moved back to where it started. Snapping
                // avoids animating toward content that is already shown.
                if (
                    seek != null &&
                    seek.fraction == null &&
                    transitionState.currentState == targetState &&
                    transitionState.targetState != targetState
                ) {
                    transitionState.snapTo(targetState)
                    return@LaunchedEffect
                }
                // Already settled on targetState, for example on the first run, where both states
                // equal the initial state.
                if (transitionState.currentState == targetState && transitionState.targetState == targetState) {
                    return@LaunchedEffect
                }
                // Sets the new target while holding the visual at fraction 0, so the old content
                // is still fully shown.
                transitionState.seekTo(0f, targetState)
                // Each non-null fraction seeks the transition. takeWhile ends collection at the
                // first null, and the elvis only satisfies the nullable type.
                if (seek?.fraction != null) {
                    snapshotFlow { seek.fraction }
                        .takeWhile { it != null }
                        .collect { transitionState.seekTo(it ?: 0f, targetState) }
                } else {
                    // Hold at fraction 0 for one frame before animating.
                    withFrameNanos {}
                }
                // Finishes from wherever the seek or the held frame left off. It suspends until
                // done, or until a new targetState cancels this effect.
                transitionState.animateTo(targetState)
            }
            // rememberTransition binds the seekable state. updateTransition instead animates to
            // each new targetState on its own.
            rememberTransition(transitionState, label = label)
        } else {
            updateTransition(targetState, label = label)
        }
    // Lets the long-running collector below call the newest callback without restarting the
    // effect.
    val settledCallback by rememberUpdatedState(onTransitionSettled)
    if (onTransitionSettled != null) {
        // The watcher exists only while a callback is passed. It restarts if the transition object
        // changes.
        LaunchedEffect(transition) {
            // Emits the current state each time it changes. The callback runs only when that state
            // equals the target. For A→B, current switches to B at the end while the target is B,
            // so the callback gets B; the first emission already matches and fires too.
            snapshotFlow { transition.currentState }
                .distinctUntilChanged()
                .collect { settled ->
                    if (transition.targetState == settled) {
                        settledCallback?.invoke(settled)
                    }
                }
        }
    }
    // Report this transition to the debug performance overlay.
    TrackBlurReplaceTransition(transition = transition, label = label, includePendingState = !seekable)
    // The caller's transitionSpec is used as is unless a sizeSpec is given.
    transition.AnimatedContent(
        modifier = modifier,
        transitionSpec = {
            val transform = this.transitionSpec()
            if (sizeSpec != null) {
                // Keeps the caller's clip setting, falling back to clipping when the transform has
                // no SizeTransform. It uses sizeSpec for every pair of initial and target sizes.
                transform using SizeTransform(clip = transform.sizeTransform?.clip ?: true) { _, _ -> sizeSpec }
            } else {
                transform
            }
        },
        contentAlignment = contentAlignment,
        contentKey = contentKey,
    ) { it ->
        val liveBlurProgress = blurFraction?.invoke(it) ?: initialScale
        // The hidden scale for each state comes from blurFraction when given, otherwise from
        // initialScale. With the default 0f, outgoing and incoming content scales between 0 and 1.
        Box(
            modifier =
                contentModifier.blurReplaceLayer(
                    scope = this,
                    defaultSpec = animationSpec,
                    visible = visible,
                    progress = liveBlurProgress,
                    blurEnabled = blurEnabled,
                    blurRadius = blurRadius,
                    alphaSpec = fadeSpec,
                    radiusSpec = blurSpec,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Expose this AnimatedContent's scope through [contentLocal] when one is given.
            if (contentLocal != null) {
                // The AnimatedContent child scope is an AnimatedVisibilityScope, so descendants
                // can read it and run their own enter or exit animations on it.
                CompositionLocalProvider(contentLocal provides this@AnimatedContent) {
                    content(it)
                }
            } else {
                content(it)
            }
        }
    }
}

/**
 * With enter and exit defaulting to None, the visible motion comes from blurReplaceLayer's
 * animations on the same EnterExitState transition.
 */
@Composable
fun BlurReplaceAnimatedVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enter: EnterTransition = EnterTransition.None,
    exit: ExitTransition = ExitTransition.None,
    animationSpec: FiniteAnimationSpec<Float> = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
    progress: Float = 0f,
    label: String = "BlurReplaceAnimatedVisibility",
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    // Each change of visible retargets this transition; it is not seekable.
    val transition = updateTransition(targetState = visible, label = label)
    // Report this transition to the debug performance overlay.
    TrackBlurReplaceTransition(transition = transition, label = label, includePendingState = true)
    // The visible lambda maps the Boolean state straight to shown or hidden.
    transition.AnimatedVisibility(
        visible = { it },
        modifier = modifier,
        enter = enter,
        exit = exit,
    ) {
        // visible = false here, so the layer never switches to offscreen compositing.
        Box(
            modifier = Modifier.blurReplaceLayer(scope = this, defaultSpec = animationSpec, visible = false, progress = progress),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

/**
 * Reports [transition] to the debug performance overlay while the overlay is shown.
 */
@Composable
fun <S> TrackBlurReplaceTransition(
    transition: Transition<S>,
    label: String,
    includePendingState: Boolean,
) {
    // While the overlay is hidden nothing is remembered or launched. When it is turned off, the
    // effects below leave composition and their disposal runs.
    if (!DebugPerformanceOverlayController.visible.collectAsState().value) return
    // Allocated once per composition of this tracker. If the overlay's current value reads false
    // at that moment, the id is 0L and no counter value is taken.
    val animationId = remember {
        if (!DebugPerformanceOverlayController.visibleState.value) {
            0L
        } else {
            DebugPerformanceMonitor.idCounter.incrementAndGet()
        }
    }
    // Restarts when the transition or the id changes.
    LaunchedEffect(transition, animationId) {
        snapshotFlow {
            // Pending means a target is set but the transition has not started running yet. It is
            // counted only when requested, which the seekable callers turn off.
            val pending = includePendingState && transition.currentState != transition.targetState
            // Emits null while moving and the (current, target) pair once settled.
            // distinctUntilChanged sends one emission per change; for A→B that is null, then (B,
            // B). The first emission is the settled starting pair.
            if (transition.isRunning || pending) null
            else transition.currentState to transition.targetState
        }.distinctUntilChanged().collect { completedState ->
            // A running transition opens its session; each settled pair closes it.
            TransitionSessionMarker(animationId, label).emit(completedState == null)
        }
    }
    // The session is closed when tracking leaves composition or the id changes.
    DisposableEffect(animationId) {
        // The returned object serves as this effect's disposal result.
        TransitionSessionDisposable(animationId, label)
    }
}

/**
 * Adds three child animations to the scope's EnterExitState transition and applies them in a
 * graphics layer. With progress 0 and blurRadius 2, a page moves from scale 0, alpha 0 and 2dp
 * blur while hidden to 1, 1 and 0 when Visible.
 */
@Composable
private fun Modifier.blurReplaceLayer(
    scope: AnimatedVisibilityScope,
    defaultSpec: FiniteAnimationSpec<Float>,
    visible: Boolean,
    progress: Float,
    blurEnabled: Boolean = true,
    blurRadius: Float = 2f,
    alphaSpec: FiniteAnimationSpec<Float>? = null,
    radiusSpec: FiniteAnimationSpec<Float>? = null,
): Modifier {
    // The transition belongs to the caller's AnimatedVisibilityScope, so these animations run and
    // finish together with the enter or exit.
    val transition = scope.transition
    // Scale from [progress] while hidden to 1f when visible.
    val scaleValue by transition.animateFloat(
        transitionSpec = { defaultSpec },
        label = "BlurReplaceScale",
    ) { enterState ->
        if (enterState == EnterExitState.Visible) 1f else progress
    }
    // fadeSpec overrides only alpha, and blurSpec only radius; scale always uses defaultSpec.
    val alphaValue by transition.animateFloat(
        transitionSpec = { alphaSpec ?: defaultSpec },
        label = "BlurReplaceAlpha",
    ) { enterState ->
        if (enterState == EnterExitState.Visible) 1f else 0f
    }
    // Blur only while hidden, and only when blurring is enabled.
    val blurRadiusValue by transition.animateFloat(
        transitionSpec = { radiusSpec ?: defaultSpec },
        label = "BlurReplaceRadius",
    ) { enterState ->
        if (blurEnabled && enterState != EnterExitState.Visible) blurRadius else 0f
    }
    // The delegated values are read inside the layer block, so frame updates change the layer
    // without recomposing the content.
    return graphicsLayer {
        scaleX = scaleValue
        scaleY = scaleValue
        alpha = alphaValue
        // Offscreen only when the caller passes visible = true and the content is partly
        // transparent. The whole subtree then fades as one image instead of per drawing.
        compositingStrategy = if (alphaValue < 1f && visible) {
            CompositingStrategy.Offscreen
        } else {
            CompositingStrategy.Auto
        }
        // The blur is applied only while the transition runs. A settled hidden page keeps a radius
        // of blurRadius but gets no effect. The dp value is converted with the layer's density.
        renderEffect = if (blurRadiusValue > 0f && scope.transition.isRunning) {
            BlurEffect(blurRadiusValue.dp.toPx(), blurRadiusValue.dp.toPx(), TileMode.Clamp)
        } else {
            null
        }
    }
}

// ── KeptPageStack — state-retaining stack transitions ────────────────────────

/**
 * Shows the top of [stack] while keeping up to [keepCount] of the newest pages composed, so that
 * their state survives, and animates pages in and out with the blur-replace layer.
 */
@Composable
fun <S> KeptPageStack(
    stack: List<S>,
    pageKey: (S) -> String,
    saveableStateHolder: SaveableStateHolder,
    modifier: Modifier = Modifier,
    label: String = "KeptPageStack",
    animationSpec: FiniteAnimationSpec<Float> = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
    progress: Float = 0f,
    fadeEnabled: Boolean = true,
    blurRadius: Float = 2f,
    fadeSpec: FiniteAnimationSpec<Float>? = null,
    blurSpec: FiniteAnimationSpec<Float>? = null,
    keepCount: Int = 6,
    contentLocal: ProvidableCompositionLocal<AnimatedVisibilityScope?>? = null,
    seek: PageSeekControl? = null,
    content: @Composable (S) -> Unit,
) {
    // An empty stack throws IllegalArgumentException, since there would be no top page.
    require(stack.isNotEmpty())
    // Repeated page keys get an occurrence suffix so that every entry has its own key.
    val occurrences = HashMap<String, Int>()
    // A stack of [home, detail, home] gives the keys home, detail and home#1, so repeated entries
    // keep separate pages and saved state.
    val keys =
        stack.map { entry ->
            val base = pageKey(entry)
            val occurrence = occurrences[base] ?: 0
            occurrences[base] = occurrence + 1
            if (occurrence == 0) base else "$base#$occurrence"
        }
    val topKey = keys.last()
    // keepCount below 1 is treated as 1. With eight keys and keepCount 6, only the last six may
    // hold a page.
    val keptKeys =
        keys
            .takeLast(keepCount.coerceAtLeast(1))
            .toSet()

    // Holds the pages across recompositions. Its version is bumped when the effect removes pages,
    // which recomposes the stack.
    val holder = remember { KeptPageHolder<S>() }
    // Read so that a change of the page list recomposes this stack.
    holder.version
    // On the first composition the top page starts Visible so the first frame shows it; other
    // pages start at PreEnter when they are the new top and at PostExit otherwise.
    val firstComposition = holder.pages.isEmpty()
    // Existing pages take the newest entry value. New pages are created only inside the kept
    // window, so older keys never get a page.
    keys.forEachIndexed { index, key ->
        val existing = holder.pages.firstOrNull { it.key == key }
        if (existing != null) {
            existing.state = stack[index]
        } else if (key in keptKeys) {
            val initialState =
                when {
                    // Only the top page of the first composition starts Visible, so it shows with
                    // no enter animation.
                    firstComposition && key == topKey -> EnterExitState.Visible
                    // A new top page starts at PreEnter, so the effect animates it in.
                    key == topKey -> EnterExitState.PreEnter
                    else -> EnterExitState.PostExit
                }
            // A new non-top page starts hidden, for example when several pages are pushed at once.
            holder.pages.add(KeptPage(key, stack[index], initialState))
        }
    }

    // Pages still on the stack but outside the kept window are dropped right away.
    holder.pages.removeAll { it.key != topKey && it.key in keys && it.key !in keptKeys }

    // Pages that left the stack come first so they draw below the pages still on it.
    val leavingPages = holder.pages.filter { it.key !in keys }
    // Pages follow stack order, so the top page is composed and drawn last, above the others.
    val stackPages = keys.mapNotNull { key -> holder.pages.firstOrNull { it.key == key } }
    // Pages that left the stack stay rendered until their exit finishes and the effect removes
    // them.
    val renderedPages = leavingPages + stackPages
    // The page right below the top, or null when the stack has one page.
    val retainedAncestorKey = keys.getOrNull(keys.lastIndex - 1)

    // Drive every page toward its new target, then drop the pages that left the stack.
    LaunchedEffect(keys) {
        // Copies the list, so pages added by later compositions are not touched by this run.
        val pages = holder.pages.toList()
        // Only the top page targets Visible; every other page, leaving ones included, targets
        // PostExit.
        val targetStates =
            pages.associateWith { page ->
                if (page.key == topKey) EnterExitState.Visible else EnterExitState.PostExit
            }
        val movingPages = ArrayList<KeptPage<S>>()
        for (page in pages) {
            val targetState = targetStates.getValue(page)
            val transitionState = page.transitionState
            // Pages already settled on their target need no work.
            if (transitionState.currentState == targetState && transitionState.targetState == targetState) continue
            // The target changed, so the page is either snapped or restarted at fraction 0.
            if (transitionState.targetState != targetState) {
                val wasVisible = transitionState.currentState == EnterExitState.Visible
                val willBeVisible = targetState == EnterExitState.Visible
                // A page at PreEnter retargeted to PostExit stays hidden either way, so it snaps.
                // A seek in progress always animates instead.
                if (seek?.fraction == null && wasVisible == willBeVisible) {
                    // A change that neither shows nor hides the page needs no animation.
                    transitionState.snapTo(targetState)
                    continue
                }
                // Sets the new target while holding the page where it started.
                transitionState.seekTo(0f, targetState)
            }
            // Also collects pages whose target already matches but are still mid-motion, so
            // animateTo can finish them.
            movingPages.add(page)
        }
        if (movingPages.isNotEmpty()) {
            if (seek?.fraction != null) {
                // All moving pages seek together to each fraction until the control reports null.
                snapshotFlow { seek.fraction }
                    .takeWhile { it != null }
                    .collect { fraction ->
                        movingPages.forEach { it.transitionState.seekTo(fraction ?: 0f, targetStates.getValue(it)) }
                    }
            } else {
                // Holds fraction 0 for one frame before animating, as in
                // BlurReplaceAnimatedContent.
                withFrameNanos {}
            }
            // Animates every page in parallel and waits for all of them before removing pages.
            coroutineScope {
                movingPages.forEach { page ->
                    launch { page.transitionState.animateTo(targetStates.getValue(page)) }
                }
            }
        }
        // Runs only after the animations complete. If new keys cancel this run, removal is left to
        // the next run.
        if (holder.pages.removeAll { it.key !in keys }) {
            holder.version++
        }
    }

    // Read here so pages that lose the top can clear focus.
    val focusManager = LocalFocusManager.current
    // The enclosing lifecycle becomes the parent for each page's own owner.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Pages that left the stack come first and so draw below the rest.
        for (page in renderedPages) {
            // Keying by page key keeps each page's composition and state when the list order
            // changes.
            key(page.key) {
                val isTop = page.key == topKey
                // Each page gets a Transition bound to its own seekable state, which the effect
                // drives.
                val itemTransition = rememberTransition(page.transitionState, label = label)
                TrackBlurReplaceTransition(itemTransition, label, includePendingState = false)
                // Remembered per transition, it is the AnimatedVisibilityScope passed to the layer
                // and to contentLocal.
                val scope = remember(itemTransition) { KeptPageScope(itemTransition) }
                // A page below the top that has settled out of view.
                val parked =
                    !isTop &&
                        itemTransition.currentState != EnterExitState.Visible &&
                        itemTransition.targetState != EnterExitState.Visible &&
                        !itemTransition.isRunning

                // Keyed only on the lifecycle, so the owner keeps its initial isTop. Later changes
                // reach it through sync.
                val ancestorOwner =
                    remember(lifecycle) {
                        KeptPageLifecycleOwner(lifecycle, isTop)
                    }
                // The owner is disposed when the page leaves composition or the lifecycle changes.
                DisposableEffect(ancestorOwner) {
                    onDispose { ancestorOwner.dispose() }
                }

                // Runs after every successful composition, so the owner always reflects whether
                // this page is the top.
                SideEffect { ancestorOwner.sync(isTop) }

                // Updated by onFocusChanged below. It only decides whether the page must give up
                // focus.
                var hasFocus by remember { mutableStateOf(false) }
                // A page that stops being the top gives up the focus it holds.
                LaunchedEffect(isTop) {
                    // Forced so focus is cleared even if the focused node would refuse it.
                    if (!isTop && hasFocus) {
                        focusManager.clearFocus(force = true)
                    }
                }

                // A page below the top is hidden from semantics and cannot take focus.
                val contentModifier =
                    Modifier
                        .fillMaxSize()
                        .then(
                            if (isTop) Modifier
                            else
                                Modifier
                                    .clearAndSetSemantics { }
                                    .focusProperties { canFocus = false }
                                    .focusGroup(),
                        ).layout { measurable, constraints ->
                            val placeable = measurable.measure(constraints)
                            // The layout always reports the measured size, even when nothing is
                            // placed.
                            layout(placeable.width, placeable.height) {
                                // A settled hidden page below the top is measured but not placed.
                                if (
                                    isTop ||
                                    itemTransition.isRunning ||
                                    itemTransition.currentState == EnterExitState.Visible
                                ) {
                                    // The top page, a moving page and a page resting Visible are
                                    // placed.
                                    placeable.place(0, 0)
                                }
                            }
                        }.onFocusChanged { hasFocus = it.hasFocus }
                        .blurReplaceLayer(
                            scope = scope,
                            defaultSpec = animationSpec,
                            visible = false,
                            progress = progress,
                            blurEnabled = fadeEnabled,
                            blurRadius = blurRadius,
                            alphaSpec = fadeSpec,
                            radiusSpec = blurSpec,
                        )
                // The modifier chain applies semantics, focus, placement and the blur layer around
                // the page.
                Box(
                    modifier = contentModifier,
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Pages read whether they are on top, and whether they hold media: the top,
                    // the page below it, or a page heading to Visible.
                    CompositionLocalProvider(
                        LocalLifecycleOwner provides ancestorOwner,
                        LocalKeptPageActive provides isTop,
                        LocalKeptPageHoldsMedia provides
                            (isTop ||
                                page.key == retainedAncestorKey ||
                                itemTransition.targetState == EnterExitState.Visible),
                    ) {
                        // Saved state is keyed by the suffixed page key, so a page restores its
                        // state when it is composed again under the same key.
                        saveableStateHolder.SaveableStateProvider(page.key) {
                            // A parked page stays composed but draws nothing.
                            Box(Modifier.drawWithContent { if (!parked) drawContent() }) {
                                // Descendants can read the page's KeptPageScope through
                                // contentLocal.
                                if (contentLocal != null) {
                                    CompositionLocalProvider(contentLocal provides scope) {
                                        content(page.state)
                                    }
                                } else {
                                    content(page.state)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
