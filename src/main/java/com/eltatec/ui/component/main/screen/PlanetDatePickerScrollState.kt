/*
 * Tracks the date a scrolling date picker reports, and keeps user scrolls apart from programmatic
 * scrolls that run as coroutines on the given scope. While a programmatic scroll is active, scroll
 * reports are ignored. Each programmatic scroll takes a new generation number, so only the latest
 * one clears the active state when it ends. Dates reached by scrolling or by a reset are kept in
 * scrolledDates, so a later selectDate with one of them is treated as that scroll coming back and
 * does not scroll again. After dispose, every entry point returns at once.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class PlanetDatePickerScrollState(
  scope: CoroutineScope,
  date: LocalDate,
  onDateChanged: (LocalDate) -> Unit,
  todaySupplier: () -> LocalDate,
) {
  private val scope = scope
  private val onDateChanged = onDateChanged
  private val todaySupplier = todaySupplier

  private var scrollJob: Job? = null
  private var pendingDate: LocalDate? = null
  var reportedDate by mutableStateOf(date)
    private set
  private var isUserScrolling by mutableStateOf(false)
  private var activeProgrammaticScrollGeneration by mutableStateOf<Long?>(null)
  private var generation = 0L
  private var isDisposed = false

  val scrolledDates = mutableSetOf<LocalDate>()

  fun dispose() {
    isDisposed = true
    activeProgrammaticScrollGeneration = null
    pendingDate = null
    scrollJob?.cancel()
    scrollJob = null
    isUserScrolling = false
  }

  fun beginUserScroll() {
    if (isDisposed) return

    activeProgrammaticScrollGeneration = null
    pendingDate = null
    scrollJob?.cancel()
    scrollJob = null
    isUserScrolling = true
  }

  fun isGenerationActive(): Boolean = activeProgrammaticScrollGeneration != null

  fun reportScrollDate(date: LocalDate, scrollInProgress: Boolean) {
    if (isDisposed || isGenerationActive()) return

    // Uses the flag from before this call, so the report that arrives as a user scroll settles
    // (scrollInProgress false) is still delivered once.
    val shouldReport = scrollInProgress || isUserScrolling
    isUserScrolling = scrollInProgress
    if (shouldReport && date != reportedDate) {
      reportedDate = date
      scrolledDates += date
      onDateChanged(date)
    }
  }

  fun resetToNow(setScrollDate: suspend (LocalDate) -> Unit) {
    // Blocks a second reset while one is in flight, since only a reset leaves pendingDate set, but
    // lets a reset take over from a selectDate scroll.
    if (isDisposed || isGenerationActive() && pendingDate != null) return

    val localGeneration = ++generation
    activeProgrammaticScrollGeneration = localGeneration
    pendingDate = null
    isUserScrolling = false
    // The cancelled job's finally passes its older generation, which no longer matches, so it
    // leaves this scroll's state alone.
    scrollJob?.cancel()

    val today = todaySupplier()
    reportedDate = today
    scrolledDates += today
    pendingDate = today
    scrollJob =
      scope
        .launch(start = CoroutineStart.LAZY) {
          try {
            setScrollDate(today)
          } finally {
            clearActiveGeneration(localGeneration)
          }
        }
        .also { it.start() }
  }

  fun selectDate(date: LocalDate, setScrollDate: suspend () -> Unit) {
    if (isDisposed) return

    // A date that came from scrolling is consumed without scrolling; once the current date itself
    // comes back, the remaining history is dropped.
    if (scrolledDates.remove(date)) {
      if (date == reportedDate) {
        scrolledDates.clear()
      }
      return
    }

    if (date == reportedDate) return

    // A genuinely new selection makes the older scrolled dates stale.
    scrolledDates.clear()
    reportedDate = date

    val localGeneration = ++generation
    activeProgrammaticScrollGeneration = localGeneration
    pendingDate = null
    isUserScrolling = false
    scrollJob?.cancel()
    scrollJob =
      scope
        .launch(start = CoroutineStart.LAZY) {
          try {
            setScrollDate()
          } finally {
            clearActiveGeneration(localGeneration)
          }
        }
        .also { it.start() }
  }

  // Only the scroll that is still the current one may clear the programmatic-scroll state.
  private fun clearActiveGeneration(localGeneration: Long) {
    if (activeProgrammaticScrollGeneration == localGeneration) {
      activeProgrammaticScrollGeneration = null
      pendingDate = null
      scrollJob = null
    }
  }
}
