/*
 * Owners register candidates, which are merged by id, and each candidate id gets a Compose float
 * state holding a focus value from 0 to 1. While a code is selected, updateFocus gives that id 1
 * and every other state 0. With no selection, it eases each candidate's projected distance from
 * (centerX, centerY) against radius. It then picks a holder with hysteresis and reports holder
 * changes through onHolderChange. putCandidates and setSelectedCode call updateFocus themselves,
 * but changing projector, center or radius does not, so callers must call it after those changes.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Maps each candidate's projected distance from the viewport center to a smooth focus value
 * and tracks which candidate currently holds the spotlight.
 */
class PlanetSpotlightController {
    fun interface Projector {
        /** Returns the candidate's projected screen position, or null when it can't be projected. */
        fun project(candidate: Candidate): Pair<Double, Double>?
    }

    data class Candidate(
        val id: String,
        val latitude: Double,
        val longitude: Double,
        val voiceUrl: String?,
        val reportable: Boolean
    )

    /**
     * Without a projector and with nothing selected, updateFocus clears the holder and leaves the
     * focus states unchanged.
     */
    var projector: Projector? = null
    var centerX: Double = 0.0
    var centerY: Double = 0.0
    var radius: Double = 0.0

    /**
     * Insertion-ordered and filled on demand, so ids stay here after their candidates leave, until
     * more than 512 entries build up.
     */
    private val focusStates = linkedMapOf<String, MutableFloatState>()
    /**
     * Bumped only on a real selection change, so observers can tell selection-driven focus jumps
     * from geometric drift.
     */
    var selectionRevision by mutableIntStateOf(0)
        private set
    private var candidateLists: Map<String, List<Candidate>> = emptyMap()
    private var candidates: List<Candidate> = emptyList()
    private var selected: String? = null
    var holderCode: String? = null
        private set(value) {
            if (field == value) return
            val previous = field
            field = value
            // Fires only on an actual change; the flag is true during setSelectedCode, including
            // when the selection is being cleared to null, and also while a selection is held.
            onHolderChange?.invoke(previous, value, selecting || selected != null)
        }
    private var selecting = false

    var onHolderChange: ((previous: String?, current: String?, selecting: Boolean) -> Unit)? = null

    fun focusStateFor(id: String): MutableFloatState = focusStates.getOrPut(id) { mutableFloatStateOf(0f) }

    fun putCandidates(ownerCode: String, items: List<Candidate>) {
        // An empty list for an owner that isn't registered compares equal to orEmpty() and returns
        // here.
        if (candidateLists[ownerCode].orEmpty() == items) return
        candidateLists = if (items.isEmpty()) candidateLists - ownerCode else candidateLists + (ownerCode to items)
        // If two owners list the same id, the entry from the owner inserted earlier into the map
        // wins.
        candidates = candidateLists.values.flatten().distinctBy { it.id }
        val retained = candidates.asSequence().map { it.id }.toSet()
        // Drop focus states of candidates that are gone once the cache grows large.
        if (focusStates.size > 512) focusStates.keys.removeAll { it !in retained }
        updateFocus()
    }

    fun setSelectedCode(code: String?) {
        if (code == selected) return
        selected = code
        selectionRevision += 1
        selecting = true
        // The finally block resets the flag even if updateFocus or a listener throws.
        try {
            updateFocus()
        } finally {
            selecting = false
        }
    }

    fun updateFocus() {
        selected?.let { code ->
            focusStateFor(code)
            focusStates.forEach { (id, state) ->
                val target = if (id == code) 1f else 0f
                if (state.floatValue != target) state.floatValue = target
            }
            holderCode = code
            return
        }
        val currentProjector = projector
        if (currentProjector == null) {
            holderCode = null
            return
        }
        val targets = candidates.associate { candidate ->
            val point = currentProjector.project(candidate)
            candidate.id to if (point == null) 0f else {
                val distance = hypot(point.first - centerX, point.second - centerY)
                if (radius <= 0.0 || distance.isInfinite() || distance.isNaN()) 0f else {
                    val inner = radius * 0.25
                    val outer = radius * 1.25
                    when {
                        distance <= inner -> 1f
                        distance >= outer -> 0f
                        else -> {
                            val phase = (distance - inner) / (outer - inner)
                            // The value is one minus a smoothstep, quantized to 1/64 steps. For
                            // radius 100, inner is 25 and outer is 125. Distance 50 gives phase
                            // 0.25, eased 0.84375, which is 54/64. Distance 75 gives exactly 0.5.
                            val eased = 1.0 - phase * phase * (3.0 - 2.0 * phase)
                            ((eased * 64.0).roundToInt() / 64.0).toFloat()
                        }
                    }
                }
            }
        }
        targets.forEach { (id, target) ->
            val state = focusStateFor(id)
            if (state.floatValue != target) state.floatValue = target
        }
        // States whose ids are no longer candidates fade to zero instead of being removed.
        focusStates.forEach { (id, state) -> if (id !in targets && state.floatValue != 0f) state.floatValue = 0f }
        val previous = holderCode
        // Takes the highest value, and on a tie the lexically smallest id.
        val dominant = targets.entries.sortedWith(compareByDescending<Map.Entry<String, Float>> { it.value }.thenBy { it.key }).firstOrNull()
        val previousValue = previous?.let(targets::get)
        // A focused holder is kept until another candidate is clearly stronger; otherwise the strongest one takes over if it is focused enough.
        val nextHolder = if (previous != null && previousValue != null && previousValue >= 0.35f) {
            // For example, a holder at 0.6 keeps the spotlight unless another candidate reaches
            // 0.75.
            if (dominant != null && dominant.key != previous && dominant.value >= previousValue + 0.15f) dominant.key else previous
        } else {
            // With no holder that still qualifies, the leader needs at least 0.5, or nobody holds
            // the spotlight.
            dominant?.takeIf { it.value >= 0.5f }?.key
        }
        holderCode = nextHolder
    }

    /** Where the spotlight's welcome tooltip points (null: nowhere); it shows only with an anchor and a holder. */
    var welcomeAnchor: Offset? = null
    var welcomeTooltipShown by mutableStateOf(false)
        private set

    fun reconcileWelcomeTooltip() {
        // Neither setting welcomeAnchor nor a holder change calls this, so callers must reconcile
        // after either one changes.
        welcomeTooltipShown = welcomeAnchor != null && holderCode != null
    }

    /**
     * Searches only the merged candidate list, so a selected code that no owner registered returns
     * null.
     */
    fun findCandidate(id: String): Candidate? = candidates.firstOrNull { it.id == id }
    val selectedCode: String? get() = selected
}
