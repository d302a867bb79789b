/*
 * Holds the state of one content composer and sends its edits to the studio service. Server
 * snapshots come in through applyEditState, which fills the Compose-observable fields and the
 * layout and location flows. User actions first call tryStartSquareUpdate, which allows one update
 * at a time and arms a 15-second timeout. They then call the service and pass its boolean result
 * to finishPublish, which rolls back at once when that result is false. A publish also goes
 * through beginPublicationCompletion, whose non-null completion blocks further snapshots and
 * updates until resetComposerState.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.ContentEditState
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import com.dalbenex.eltatec.data.model.websocket.ContentTimeEdit
import com.dalbenex.eltatec.data.model.websocket.ContentTimeRequest
import com.dalbenex.eltatec.data.websocket.service.StudioService
import com.eltatec.ui.component.main.screen.getMeasuredSize
import com.dalbenex.eltatec.utils.H3Location
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * onFinished runs after a timed-out update or a false result from the service, once the flags have
 * been cleared.
 */
class ComposerSession(
  internal val studioService: StudioService,
  private val uploadSession: ContentUploadSession,
  private val scope: CoroutineScope,
  private val onFinished: () -> Unit,
) {
  /**
   * Always holds a layout: a null layout passed to updateLayoutAndH3Cell is stored as an empty
   * DynamicLayout().
   */
  val _dynamicLayout = MutableStateFlow<DynamicLayout>(DynamicLayout())
  val _squareCreationH3Cell = MutableStateFlow<String?>(null)
  /**
   * Every call to updateLayoutAndH3Cell sets this to H3Location.normalizeCell(null).
   */
  val _squareCreationPreviousStepH3Cell = MutableStateFlow<String?>(null)
  private val squareCreationH3Cell: MutableStateFlow<String?>
    get() = _squareCreationH3Cell
  /**
   * Set by setComposerLocation and setComposerContentTime once their update starts. Cleared by
   * clearSquareUpdate and resetComposerState.
   */
  var awaitingLocationTime = false
  /**
   * Only one timeout job is kept. tryStartSquareUpdate cancels the old job before launching a new
   * one.
   */
  var squareComposerUpdateTimeoutJob: Job? = null
  var contentPublishing = false
  /**
   * This class only reads these two fields, in canOpenFromKnownEditingState.
   */
  var knownEditingState: ContentEditState? = null
  var editingStateKnown = false
  var composerPendingFlag = false
  /**
   * True only when the latest snapshot passed to applyEditState was non-null.
   */
  var composerHasAuthoritativeEditingSnapshot = false
  var composerEditingRoute by mutableStateOf("undetermined")
  var composerHasDynamicLayout by mutableStateOf(false)
  var composerTextContent by mutableStateOf<String?>(null)
  var composerIsVoiceBody by mutableStateOf(false)
  var composerHasValidContent by mutableStateOf(false)
  var composerHasReceivedSnapshot by mutableStateOf(false)
  var composerHasAuthoredState by mutableStateOf(false)
  var composerContentTime by mutableStateOf<ContentTime?>(null)
  var composerContentSubtype by mutableIntStateOf(0)
  var composerRelationType by mutableStateOf<String?>(null)
  var composerSourceContentCode by mutableStateOf<String?>(null)
  /**
   * The code the user asked for, set by setComposerSeriesTarget and sent with publishes.
   */
  private var requestedSeriesTargetContentCode by mutableStateOf<String?>(null)
  /**
   * The code the last snapshot reported, or null when the snapshot reported none or after a new
   * request.
   */
  private var confirmedSeriesTargetContentCode by mutableStateOf<String?>(null)
  var composerCommentRouteLocked by mutableStateOf(false)
  var composerRelationTargetContentCode by mutableStateOf<String?>(null)
  var composerInPublicationSettings by mutableStateOf(false)
  var composerPublicationSettings by mutableStateOf(ComposerPublicationSettings())
  /**
   * Bumped by every resetComposerState, so each reset gives a new value.
   */
  var composerSessionGeneration by mutableStateOf(0L)
  var composerShowsUpdatingStatus by mutableStateOf(false)
  var squareComposerUpdating by mutableStateOf(false)
  /**
   * Stays true while a publish is sent or the server reports publishPending. It blocks
   * tryStartSquareUpdate.
   */
  var contentPublishWaiting by mutableStateOf(false)
  /**
   * While this is non-null, applyEditState ignores snapshots and tryStartSquareUpdate refuses to
   * start. Only resetComposerState clears it.
   */
  var composerPublicationCompletion by mutableStateOf<ComposerPublicationCompletion?>(null)
  /**
   * The subtype in place before setComposerContentSubtypeWs changed it. clearSquareUpdate puts it
   * back.
   */
  var composerPreviousSubtype: Int? = null
  /**
   * Bumped by beginPublicationCompletion and by resetComposerState, so markAnimationComplete
   * ignores a generation from an earlier completion.
   */
  var composerPublicationGeneration = 0L
  var squareComposerStatusTextRes by mutableIntStateOf(R.string.characters_views_configuring)
  /**
   * When this is 0, a new completion starts with animationComplete already true.
   */
  var composerPublicationHosts = 0
  var composerToolsHaveEntered by mutableStateOf(false)

  /** Until the first get_content_edit answer, which is matched once against the known state. */
  var awaitingInitialEditingMatch = true

  /** A content_edit sent by tryStartSquareUpdate is still unanswered. */
  val awaitingEditAck: Boolean
    get() = squareComposerUpdating && !contentPublishing

  fun isContentPublishWaiting(): Boolean = contentPublishWaiting

  fun isSquareComposerUpdating(): Boolean = squareComposerUpdating

  /** Where the composer's starting text comes from: a fresh post starts empty. */
  val prefixSource = ComposerPrefixSource

  object ComposerPrefixSource {
    fun defaultPrefix(): String = ""
  }

  /** Nothing beyond the starting text has been written in the composer. */
  fun isAtDefaultPrefix(): Boolean = composerTextContent.orEmpty().trim() == prefixSource.defaultPrefix()

  /** The draft's text becomes [text], on the server too. */
  fun replaceContent(text: String) {
    composerTextContent = text
    // getMeasuredSize() goes along with each text edit.
    studioService.editText(text, getMeasuredSize())
  }

  /** A layout in the composer is drawn at the device's measurements, which the server must know. */
  fun needsRenderMeasurement(): Boolean = composerHasDynamicLayout

  /**
   * Prefers the server-confirmed code and falls back to the user's request while no confirmation
   * has arrived.
   */
  val composerSeriesTargetContentCode: String?
    get() = confirmedSeriesTargetContentCode ?: requestedSeriesTargetContentCode

  /**
   * True only when the known state exists and no publish, upload, pending update, completion or
   * server-side pending publish is in progress.
   */
  val canOpenFromKnownEditingState: Boolean
    get() = editingStateKnown &&
      !contentPublishing &&
      !contentPublishWaiting &&
      !uploadSession.isUploading &&
      !squareComposerUpdating &&
      composerPublicationCompletion == null &&
      knownEditingState?.publishPending != true

  /**
   * Copies a server snapshot into the composer fields. A null snapshot clears the draft, except
   * during a publish, when only the waiting flag is raised.
   */
  fun applyEditState(state: ContentEditState?, friends: List<User>) {
    if (composerPublicationCompletion != null) return
    // The draft fields stay as they are, so a publish in progress keeps showing its content.
    if (state == null && contentPublishing) {
      composerHasReceivedSnapshot = true
      contentPublishWaiting = true
      return
    }
    composerHasReceivedSnapshot = true
    composerToolsHaveEntered = true
    composerHasAuthoritativeEditingSnapshot = state != null
    composerContentTime = state?.contentTime
    if (state == null) {
      confirmedSeriesTargetContentCode = null
      composerRelationType = null
      composerRelationTargetContentCode = null
      composerCommentRouteLocked = false
      composerEditingRoute = "undetermined"
      composerPublicationSettings = ComposerPublicationSettings()
      composerTextContent = null
      composerIsVoiceBody = false
      composerHasDynamicLayout = false
      composerHasValidContent = false
      composerContentSubtype = 0
      composerSourceContentCode = null
      updateLayoutAndH3Cell(null, null)
      // contentPublishing is false here because the branch above returned, so this clears the
      // waiting flag.
      contentPublishWaiting = contentPublishing
      return
    }
    composerEditingRoute = state.editingRoute
    composerTextContent = state.textContent
    composerHasDynamicLayout = state.dynamicLayout != null
    // A voice body counts only when there is no dynamic layout.
    composerIsVoiceBody = state.dynamicLayout == null && state.voice != null
    composerHasValidContent = state.hasValidContent
    composerContentSubtype = state.contentSubtype
    composerRelationType = state.relation?.type
    composerSourceContentCode = state.sourceContentCode?.takeIf { it.isNotBlank() }
    // Only friends in group 1 count, compared by trimmed user code.
    val knownFriendCodes = friends
      .filter { it.belongsToWhichSelfCreatedGroup == 1 }
      .mapTo(mutableSetOf()) { it.userCode.trim() }
    val currentSettings = composerPublicationSettings
    val nextVisibilityType = state.visibilityType ?: currentSettings.visibilityType
    // whoCanSee is taken from the snapshot only when the snapshot also carries a visibility type,
    // so the two values change together.
    val nextWhoCanSee = if (state.visibilityType != null) {
      state.whoCanSee
    } else {
      currentSettings.whoCanSee
    }
    // Keeps the user's choice while the audience is unchanged. Otherwise the value is true when no
    // comma-separated entry matches a known friend. For example, "u1,u2" with friends {u3} gives
    // true.
    val nextExcludeAllFriends =
      if (currentSettings.visibilityType == nextVisibilityType &&
        currentSettings.whoCanSee == nextWhoCanSee
      ) {
        currentSettings.excludeAllFriends
      } else {
        nextWhoCanSee.orEmpty()
          .split(',')
          .none { it.trim() in knownFriendCodes }
      }
    // A blank or unparsable time keeps the current schedule. The value is first read with
    // ComposerDateTimeFormatter in ComposerShanghaiZone, then as an ISO date-time with an offset.
    val nextScheduledTime = state.scheduledPublishTime
      ?.trim()
      ?.takeIf { it.isNotEmpty() }
      ?.let { raw ->
        runCatching {
          LocalDateTime.parse(raw, ComposerDateTimeFormatter).atZone(ComposerShanghaiZone).toInstant()
        }.recoverCatching {
          OffsetDateTime.parse(raw).toInstant()
        }.getOrNull()
      }
      ?: currentSettings.scheduledTime
    composerPublicationSettings = currentSettings.copy(
      visibilityType = nextVisibilityType,
      whoCanSee = nextWhoCanSee,
      excludeAllFriends = nextExcludeAllFriends,
      scheduledTime = nextScheduledTime,
    )
    confirmedSeriesTargetContentCode = state.seriesTargetContentCode?.takeIf { it.isNotBlank() }
    composerCommentRouteLocked = state.commentRouteLocked
    composerRelationTargetContentCode = state.relation?.targetContentCode
    // Without a layout, non-blank text is shown as a text layout. For example, "hi" becomes
    // DynamicLayout("<text>hi").
    val layout = state.dynamicLayout ?: state.textContent
      ?.takeIf { it.isNotBlank() }
      ?.let { DynamicLayout("<text>" + it) }
    updateLayoutAndH3Cell(layout, state.h3Cell)
    contentPublishWaiting = contentPublishing || state.publishPending
    // A pending publish ends any in-flight update and shows the publishing text. Once it is no
    // longer pending, that text goes back to the configuring text.
    if (state.publishPending) {
      clearSquareUpdate()
      squareComposerStatusTextRes = R.string.characters_publishing
    } else if (squareComposerStatusTextRes == R.string.characters_publishing) {
      squareComposerStatusTextRes = R.string.characters_views_configuring
    }
  }

  /**
   * Each call gets a new generation, for example 3 becoming 4. The draft has a location when the
   * content has a non-blank cell or the composer holds one.
   */
  fun beginPublicationCompletion(content: ContentItem?) {
    val nextGeneration = composerPublicationGeneration + 1
    composerPublicationGeneration = nextGeneration
    composerPublicationCompletion = ComposerPublicationCompletion(
      generation = nextGeneration,
      content = content,
      hasLocation = !content?.h3Cell.isNullOrBlank() || squareCreationH3Cell.value != null,
      animationComplete = composerPublicationHosts == 0,
    )
  }

  /**
   * Only the current completion, and only once, is marked complete. Late callbacks for an older
   * generation change nothing.
   */
  fun markAnimationComplete(generation: Long) {
    val completion = composerPublicationCompletion
    if (completion != null && completion.generation == generation && !completion.animationComplete) {
      composerPublicationCompletion = completion.copy(animationComplete = true)
    }
  }

  /** A reset may not cut into a publish or an update still waiting for the server. */
  fun canReset(): Boolean = !contentPublishing && !squareComposerUpdating

  /**
   * Clears the draft and bumps both generation counters. It leaves the publish flags, any
   * in-flight update with its timeout, and the layout and location flows unchanged.
   */
  fun resetComposerState() {
    awaitingLocationTime = false
    composerSessionGeneration += 1
    composerPublicationSettings = ComposerPublicationSettings()
    composerInPublicationSettings = false
    composerHasReceivedSnapshot = false
    composerHasAuthoritativeEditingSnapshot = false
    composerToolsHaveEntered = false
    composerHasValidContent = false
    composerHasDynamicLayout = false
    composerTextContent = null
    composerIsVoiceBody = false
    composerPublicationCompletion = null
    composerPublicationGeneration += 1
    composerEditingRoute = "undetermined"
    composerContentSubtype = 0
    composerRelationType = null
    composerSourceContentCode = null
    requestedSeriesTargetContentCode = null
    confirmedSeriesTargetContentCode = null
    composerCommentRouteLocked = false
    composerRelationTargetContentCode = null
  }

  /**
   * Returns false, changing nothing, when an update, an upload, a waiting publish or a completion
   * is in progress. On true, the caller must send its request and pass the result to
   * finishPublish.
   */
  fun tryStartSquareUpdate(statusTextRes: Int = R.string.characters_views_configuring): Boolean {
    if (squareComposerUpdating ||
      uploadSession.isUploading ||
      contentPublishWaiting ||
      composerPublicationCompletion != null
    ) return false
    squareComposerUpdating = true
    composerShowsUpdatingStatus = false
    composerHasAuthoredState = true
    squareComposerStatusTextRes = statusTextRes
    squareComposerUpdateTimeoutJob?.cancel()
    // Drop the pending update if it is still running after 15 seconds; a timed-out publish
    // also requests the content edit state again.
    squareComposerUpdateTimeoutJob = scope.launch {
      delay(15_000)
      if (squareComposerUpdating) {
        // Captured before the reset, so the edit state is requested again only when the timed-out
        // update was a publish.
        val publishTimedOut = contentPublishing
        contentPublishing = false
        contentPublishWaiting = false
        clearSquareUpdate()
        if (publishTimedOut) studioService.getContentEdit(getMeasuredSize())
        onFinished()
      }
    }
    return true
  }

  /**
   * Ends the in-flight update and cancels its timeout. The saved subtype is applied and then
   * dropped, so a second call restores nothing.
   */
  fun clearSquareUpdate() {
    // Restore the subtype that was replaced by the pending update.
    composerPreviousSubtype?.let { composerContentSubtype = it }
    composerPreviousSubtype = null
    awaitingLocationTime = false
    squareComposerUpdating = false
    composerShowsUpdatingStatus = false
    squareComposerUpdateTimeoutJob?.cancel()
    squareComposerUpdateTimeoutJob = null
  }

  /**
   * connected is the service call's result. When it is true, the flags stay set until a snapshot,
   * clearSquareUpdate or the timeout ends the update.
   */
  fun finishPublish(connected: Boolean) {
    if (!connected) {
      contentPublishing = false
      contentPublishWaiting = false
      clearSquareUpdate()
      onFinished()
    }
  }

  /**
   * The three publish methods differ only in status text and service call. Each marks a publish
   * before sending it.
   */
  fun publishContent(path: String?, stories: Boolean) {
    if (!tryStartSquareUpdate(R.string.characters_views_content_publishing)) return
    contentPublishing = true
    contentPublishWaiting = true
    // The series target is sent only when the draft has no source content code. Otherwise null is
    // sent.
    val target = requestedSeriesTargetContentCode.takeIf { composerSourceContentCode == null }
    finishPublish(studioService.publishContent(path, target, stories))
  }

  fun publishQuote(path: String?, stories: Boolean) {
    if (!tryStartSquareUpdate(R.string.characters_views_quote_publishing)) return
    contentPublishing = true
    contentPublishWaiting = true
    val target = requestedSeriesTargetContentCode.takeIf { composerSourceContentCode == null }
    finishPublish(studioService.publishContentNow(path, target, stories))
  }

  fun publishReplyContent(code: String, path: String?, stories: Boolean) {
    if (!tryStartSquareUpdate(R.string.characters_views_reply_publishing)) return
    contentPublishing = true
    contentPublishWaiting = true
    val target = requestedSeriesTargetContentCode.takeIf { composerSourceContentCode == null }
    finishPublish(studioService.publishContentTagged(code, path, target, stories))
  }

  /**
   * Replaces the layout and cell in one step.
   */
  fun updateLayoutAndH3Cell(layout: DynamicLayout?, h3: String?) {
    _dynamicLayout.value = layout ?: DynamicLayout()
    val normalizedH3Cell = H3Location.normalizeCell(h3)
    _squareCreationH3Cell.value = normalizedH3Cell
    _squareCreationPreviousStepH3Cell.value = H3Location.normalizeCell(null)
  }

  /**
   * A null or blank cell becomes "", which asks to clear the location. A non-blank cell that fails
   * normalization is dropped without sending.
   */
  fun setComposerLocation(h3Cell: String?) {
    val normalizedInput = h3Cell?.takeIf { it.isNotBlank() }
    val normalized = if (normalizedInput == null) "" else H3Location.normalizeCell(normalizedInput) ?: return
    // A null current cell counts as "", so clearing an empty location sends nothing.
    if (normalized == squareCreationH3Cell.value.orEmpty()) return
    // A reply may not lose its location, and a quote or public comment may not gain one.
    if (normalized.isEmpty() && composerRelationType == "reply") return
    if (normalized.isNotEmpty() && composerRelationType in listOf("quote", "public_comment")) return
    if (!tryStartSquareUpdate()) return
    awaitingLocationTime = true
    finishPublish(studioService.setLocation(normalized))
  }

  /**
   * Only local state changes here. The confirmation is dropped until the next snapshot reports
   * one, and the source content code is cleared so the requested target is sent on publish.
   */
  fun setComposerSeriesTarget(contentCode: String?) {
    composerSourceContentCode = null
    requestedSeriesTargetContentCode = contentCode?.takeIf { it.isNotBlank() }
    confirmedSeriesTargetContentCode = null
  }

  fun setComposerContentSubtypeWs(contentSubtype: Int) {
    // Only subtypes 0 and 1 are accepted. The old value is saved so that clearSquareUpdate can put
    // it back.
    if (contentSubtype !in 0..1 || !tryStartSquareUpdate()) return
    composerPreviousSubtype = composerContentSubtype
    composerContentSubtype = contentSubtype
    finishPublish(studioService.setContentSubtype(contentSubtype))
  }

  fun setSquareBackgroundColorWs(color: String) {
    if (!tryStartSquareUpdate()) return
    finishPublish(studioService.setBackgroundColors(color))
  }

  fun setSquareChannelCodeWs(channelCode: String) {
    // A locked comment route may not change channel.
    if (composerCommentRouteLocked || !tryStartSquareUpdate()) return
    finishPublish(studioService.setChannelCode(channelCode))
  }

  /**
   * The edit is checked and adjusted before an update starts, so a rejected edit leaves the
   * composer untouched.
   */
  fun setComposerContentTime(edit: ContentTimeEdit) {
    val now = Instant.now().epochSecond
    val adjusted = when (edit) {
      is ContentTimeEdit.Point -> {
        if (edit.fuzzLevel !in 1..6) return
        // A point time is never later than now. Fuzz levels outside 1..6 are dropped.
        edit.copy(timestamp = minOf(edit.timestamp, now))
      }

      is ContentTimeEdit.Range -> {
        // A range may not start before now. For example, with now 1000, start 500 and end 2000,
        // the start becomes 1000 and the span of 1000 seconds passes.
        val start = maxOf(edit.startTime, now)
        // A range may span at most 64 days.
        if (edit.endTime <= start || edit.endTime - start > 5_529_600L) return
        edit.copy(startTime = start)
      }
    }
    if (!tryStartSquareUpdate()) return
    awaitingLocationTime = true
    finishPublish(studioService.editContentTime(ContentTimeRequest(adjusted)))
  }

  companion object
}
