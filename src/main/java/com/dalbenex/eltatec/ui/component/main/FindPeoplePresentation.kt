/*
 * Runs a staged show and hide sequence for a panel as Compose state: controls appear first, then
 * the content, and a snapshot whose content is "loading" fills three circles one by one before the
 * circle motion starts. show and close each cancel the running job and launch one coroutine that
 * steps through these states, skipping the delays when reduceMotion is set. A counter bumped by
 * show, close and reset lets a superseded job skip its final steps. With motion on, show waits on
 * a deferred that beginHandoff creates and applyPageHandoff releases when given the matching
 * token.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dalbenex.eltatec.ui.component.theme.FcMotion

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class FindPeoplePresentation {
    val circleMotion = FindPeopleCircleMotion()

    /**
     * One flag per circle; revealCircles replaces the whole list at each step, so Compose sees a
     * new value every time.
     */
    var circles: List<Boolean> by mutableStateOf(listOf(false, false, false))
        private set
    var controlsVisible by mutableStateOf(false)
        private set
    var contentVisible by mutableStateOf(false)
        private set
    var displayed by mutableStateOf<FindPeopleSnapshot?>(null)
        private set
    /**
     * Starts true, so the panel counts as mid-transition until the first show job finishes.
     */
    var transitioning by mutableStateOf(true)
        private set
    var closing by mutableStateOf(false)
        private set

    /** Current page handoff token, or null when no handoff has been requested. */
    var pageHandoffToken by mutableStateOf<Long?>(null)
        private set

    private var job: Job? = null
    /**
     * Latest snapshot passed to show; the job reads it only after its waits, so a same-key update
     * that arrives mid-transition is what gets displayed.
     */
    private var requestedSnapshot: FindPeopleSnapshot? = null

    // Bumped on every transition so that superseded jobs skip their final steps.
    private var attempt = 0L
    private var reduceMotion = false
    /**
     * Set once the controls have been shown, so later show calls skip that stage until reset.
     */
    private var revealed = false
    private var handoff: CompletableDeferred<Unit>? = null
    /**
     * Never reset, so each beginHandoff gets a token different from all earlier ones.
     */
    private var handoffCounter = 0L

    private val delayFn: suspend (Long) -> Unit = { delay(it) }

    // MARK: - Private State Handlers

    private fun showControls(shown: Boolean) {
        controlsVisible = shown
    }

    private fun revealContent() {
        contentVisible = true
    }

    /**
     * Loading content is taken down by emptying the circles from last to first and resetting the
     * motion; any other content is hidden and given one stage to animate out.
     */
    private suspend fun removeContent(reduceMotion: Boolean, stageMillis: Long) {
        if (displayed?.content == "loading") {
            revealCircles(false, reduceMotion)
            circleMotion.reset()
        } else {
            contentVisible = false
            if (!reduceMotion) {
                delayFn(stageMillis)
            }
            currentCoroutineContext().ensureActive()
        }
    }

    private suspend fun revealCircles(filled: Boolean, reduceMotion: Boolean) {
        // Filling runs left to right and emptying right to left, touching only circles not already
        // in the target state. Example: filling [true, false, false] gives targets [1, 2]: set 1,
        // wait one step, set 2, then wait the large movement duration.
        val indices = if (filled) circles.indices else circles.indices.reversed()
        val targets = indices.filter { circles[it] != filled }

        for ((position, index) in targets.withIndex()) {
            circles = circles.toMutableList().also { it[index] = filled }
            if (!reduceMotion && position != targets.lastIndex) {
                delayFn(FcMotion.scaleMillisToBpm(160.0).toLong())
            }
            currentCoroutineContext().ensureActive()
        }

        if (!reduceMotion) {
            delayFn(FcMotion.largeMovementDurationMillis.toLong())
        }
        currentCoroutineContext().ensureActive()
    }

    private suspend fun pause(reduceMotion: Boolean, stageMillis: Long, scope: CoroutineScope) {
        if (!reduceMotion) {
            delayFn(stageMillis)
        }
        scope.ensureActive()
    }

    private fun applyDisplayed(snapshot: FindPeopleSnapshot?) {
        displayed = snapshot
    }

    private fun endTransition() {
        transitioning = false
    }

    // MARK: - Public API

    fun beginHandoff() {
        // Cancelling a pending deferred makes any show job awaiting it end by cancellation.
        handoff?.cancel()
        handoff = CompletableDeferred()
        handoffCounter++
        pageHandoffToken = handoffCounter
    }

    fun applyPageHandoff(token: Long) {
        // A stale token is ignored, and so is any token once closing has started.
        if (pageHandoffToken == token && !closing) {
            pageHandoffToken = null
            handoff?.complete(Unit)
            handoff = null
        }
    }

    fun show(
        snapshot: FindPeopleSnapshot,
        scope: CoroutineScope,
        reduceMotion: Boolean,
        stageMillis: Long
    ) {
        if (closing) return

        // A matching key and motion setting means the sequence already running or finished fits
        // this request, so only the data is refreshed, and only when that key is on screen.
        val sameRequest = requestedSnapshot?.key == snapshot.key && this.reduceMotion == reduceMotion
        requestedSnapshot = snapshot

        if (sameRequest) {
            if (displayed?.key == snapshot.key) {
                applyDisplayed(snapshot)
            }
            return
        }

        this.reduceMotion = reduceMotion
        job?.cancel()
        circleMotion.updateRunning(false)
        attempt++
        val token = attempt
        transitioning = true

        job = scope.launch {
            if (!revealed) {
                showControls(true)
                pause(reduceMotion, stageMillis, this)
                revealed = true
            }

            if (!reduceMotion) {
                // With motion on, waits for applyPageHandoff; if the handoff is cancelled instead,
                // await throws and this job ends.
                handoff?.await()
            }
            ensureActive()

            // Old content comes down only when a different key is requested; on the first show,
            // displayed is null and this step is skipped.
            if (displayed != null && displayed?.key != requestedSnapshot?.key) {
                removeContent(reduceMotion, stageMillis)
            }
            // A newer show, close or reset during removeContent has bumped attempt, so this job
            // must not apply its snapshot.
            if (token != attempt) return@launch
            applyDisplayed(requestedSnapshot)
            revealContent()

            if (displayed?.content == "loading") {
                revealCircles(true, reduceMotion)
            } else {
                pause(reduceMotion, stageMillis, this)
            }
            if (token == attempt) {
                circleMotion.updateRunning(
                    displayed?.content == "loading" && !reduceMotion
                )
                endTransition()
            }
        }
    }

    fun close(
        scope: CoroutineScope,
        reduceMotion: Boolean,
        stageMillis: Long,
        onFinished: () -> Unit
    ) {
        if (closing) return
        // Set before the job launches, so later show and close calls return at once; only reset
        // clears it.
        closing = true
        transitioning = true
        job?.cancel()
        circleMotion.updateRunning(false)
        attempt++
        val token = attempt

        job = scope.launch {
            removeContent(reduceMotion, stageMillis)
            showControls(false)
            if (!reduceMotion) {
                delayFn(stageMillis)
            }
            ensureActive()
            // onFinished is skipped if a reset bumped attempt after this close began.
            if (token == attempt) {
                onFinished()
            }
        }
    }

    fun reset() {
        attempt++
        job?.cancel()
        job = null
        requestedSnapshot = null
        handoff?.cancel()
        handoff = null
        pageHandoffToken = null
        circleMotion.reset()
        circles = listOf(false, false, false)
        revealed = false
        controlsVisible = false
        contentVisible = false
        displayed = null
        transitioning = true
        closing = false
    }
}
