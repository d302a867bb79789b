/*
 * Packs five screen callbacks into one function object: each secondary constructor fixes a kind
 * and stores six captured values in generic slots, and invoke casts the slots back by kind. Kind 0
 * runs the notification's open-game-session action, kind 1 handles focus on a manual-intimacy
 * field, kind 2 dismisses a spacetime dialog, kind 3 acts on a tapped experience step, and the
 * fallback handles focus on a days-since field. Slot order differs from parameter order, so each
 * cast in invoke must match its delegating call.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.data.model.websocket.HomeNotification
import com.dalbenex.eltatec.data.model.websocket.SetManualIntimacyRequest
import com.dalbenex.eltatec.data.model.websocket.StepDetail
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.finishExperience
import com.dalbenex.eltatec.ui.component.main.isStepActionable
import com.dalbenex.eltatec.ui.component.main.requestExperienceOverview
import com.dalbenex.eltatec.ui.component.main.sendChapterAction
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The slots hold values in the order each delegating constructor passes them, not by meaning;
 * kinds 0 to 4 come from the secondary constructors.
 */
class ScreenActionHandler2 private constructor(
  private val kind: Int,
  private val first: Any?,
  private val second: Any?,
  private val third: Any?,
  private val fourth: Any?,
  private val fifth: Any?,
  private val sixth: Any?
) : (Any?) -> Any? {

  constructor(
    mainViewModel: MainViewModel,
    planetViewModel: PlanetViewModel,
    scope: CoroutineScope,
    launchGuard: MutableState<Boolean>,
    notification: HomeNotification,
    onDismiss: (Any?) -> Unit
  ) : this(0, mainViewModel, planetViewModel, scope, launchGuard, notification, onDismiss)

  /**
   * onOpenGame goes to the fourth slot and onDynamic to the sixth, the reverse of their parameter
   * order.
   */
  constructor(
    sessionId: String?,
    planetViewModel: PlanetViewModel,
    onReview: () -> Unit,
    onDynamic: (DynamicLayout) -> Unit,
    onOpenGame: () -> Unit,
    experienceCode: String
  ) : this(3, sessionId, planetViewModel, onReview, onOpenGame, experienceCode, onDynamic)

  /**
   * draft and instant are stored as MutableState, but invoke reads them back only as State.
   */
  constructor(
    zoneId: ZoneId,
    wasFocused: MutableState<Boolean>,
    fieldValue: MutableState<TextFieldValue>,
    editing: MutableState<Boolean>,
    draft: MutableState<ScheduledPublishDraft>,
    instant: MutableState<Instant>
  ) : this(4, zoneId, fieldValue, editing, wasFocused, draft, instant)

  constructor(
    scope: CoroutineScope,
    requester: BringIntoViewRequester,
    wasFocused: MutableState<Boolean>,
    user: User,
    mainViewModel: MainViewModel,
    intimacyText: MutableState<String>
  ) : this(1, mainViewModel, requester, scope, wasFocused, user, intimacyText)

  constructor(
    scope: CoroutineScope,
    unusedState: State<*>,
    dialogVisible: MutableState<Boolean>,
    contentVisible: MutableState<Boolean>,
    spec: SpringSpec<Float>,
    offset: MutableFloatState
  ) : this(2, unusedState, contentVisible, scope, dialogVisible, spec, offset)

  override fun invoke(arg: Any?): Any? {
    when (kind) {
      // arg is ignored here; the action always runs under the fixed name open_game_session.
      0 -> {
        val mainViewModel = first as MainViewModel
        val planetViewModel = second as PlanetViewModel
        val scope = third as CoroutineScope
        val launchGuard = fourth as MutableState<Boolean>
        val notification = fifth as HomeNotification
        val onDismiss = sixth as (Any?) -> Unit
        performAction(
          mainViewModel,
          planetViewModel,
          scope,
          launchGuard,
          notification,
          onDismiss,
          "open_game_session"
        )
        return Unit
      }
      1 -> {
        val scope = third as CoroutineScope
        val requester = second as BringIntoViewRequester
        val wasFocused = fourth as MutableState<Boolean>
        val user = fifth as User
        val mainViewModel = first as MainViewModel
        val intimacyText = sixth as MutableState<String>
        val focusState = arg as FocusState
        // bringIntoView suspends, so it runs in a coroutine on the captured scope each time focus
        // is gained.
        if (focusState.isFocused) {
          scope.launch { requester.bringIntoView() }
        }
        // Commits only on the transition from focused to unfocused; wasFocused separates that from
        // repeated unfocused events.
        if (wasFocused.value && !focusState.isFocused) {
          val parsed = intimacyText.value.toDoubleOrNull()
          if (parsed == null) {
            // Unparsable text is replaced by the user's stored manual intimacy, formatted, and
            // nothing is sent.
            intimacyText.value = formatManualIntimacy(user.manualIntimacy)
          } else {
            // Values are clamped to the range 0 to 4096, so typing 5000 stores 4096 and typing -3
            // stores 0.
            val clamped = parsed.coerceIn(0.0, 4096.0)
            intimacyText.value = formatManualIntimacy(clamped)
            val userCode = user.userCode
            // An empty user code skips both the local update and the server request, although the
            // text has already been reformatted.
            if (userCode.isNotEmpty()) {
              val current = mainViewModel.contactUser.value
              // The cached contact is patched only when it is the same user; the total becomes
              // auto times manual, for example auto 1.5 and manual 2 give 3.
              if (current.userCode == userCode) {
                mainViewModel.updateContactUser(
                  current.copy(
                    manualIntimacy = clamped,
                    totalIntimacy = current.autoIntimacy * clamped
                  )
                )
              }
              // The server request is sent even when the cached contact is a different user.
              val webSocketClient = EltaTecApplication.webSocketClient
              val request = SetManualIntimacyRequest(userCode, clamped)
              val event = Event("set_manual_intimacy", request)
              val type = event.type
              webSocketClient.sendEvent(event.payload, type, true)
            }
          }
        }
        // Recorded last, so the next focus event compares against this one.
        wasFocused.value = focusState.isFocused
        return Unit
      }
      2 -> {
        val scope = third as CoroutineScope
        val dialogVisible = fourth as MutableState<Boolean>
        val contentVisible = second as MutableState<Boolean>
        val spec = fifth as SpringSpec<Float>
        val offset = sixth as MutableFloatState
        // arg is the callback for after the dialog closes, and the dismiss helper's result is
        // returned unchanged.
        val onClosed = arg as () -> Unit
        return dismissSpacetimeDialog(scope, dialogVisible, contentVisible, spec, offset, onClosed)
      }
      3 -> {
        val sessionId = first as String?
        val planetViewModel = second as PlanetViewModel
        val onReview = third as () -> Unit
        val onDynamic = sixth as (DynamicLayout) -> Unit
        val onOpenGame = fourth as () -> Unit
        val experienceCode = fifth as String
        val step = arg as StepDetail
        // With a session, a step must be actionable for that session's activity; without one, only
        // canViewDetail gates it.
        if (sessionId != null) {
          val gameDetail: GameDetail? = planetViewModel.chapterActivities.details[sessionId]
          // A session without an entry in chapterActivities passes a null activity to the check.
          if (isStepActionable(step, gameDetail?.activity)) {
            // Matching ignores case and surrounding spaces, so " Game " counts as game; unknown
            // types do nothing.
            when (step.stepType.trim().lowercase(Locale.ROOT)) {
              "trigger" -> planetViewModel.sendChapterAction(sessionId, "finish")
              "review" -> onReview()
              "game" -> {
                // Unlike the sessionless path, no experienceCode or stepId check guards opening
                // the game here.
                planetViewModel.gameSession.select(sessionId)
                planetViewModel.requestExperienceOverview()
                onOpenGame()
              }
              "dynamic" -> {
                // Parse failures become null through runCatching, so a malformed layout is
                // silently ignored.
                val layout = runCatching {
                  Gson().fromJson(step.mainAction, DynamicLayout::class.java)
                }.getOrNull()
                if (layout != null) {
                  onDynamic(layout)
                }
              }
              else -> {}
            }
          }
        } else {
          if (step.canViewDetail) {
            when (step.stepType.trim().lowercase(Locale.ROOT)) {
              "trigger" -> {
                // Only a string primitive counts as an action; numbers, objects, null and blank
                // strings all leave action null.
                val mainAction: JsonElement? = step.mainAction
                var action: String? = null
                if (mainAction != null && mainAction.isJsonPrimitive &&
                  mainAction.asJsonPrimitive.isString
                ) {
                  val trimmed = mainAction.asString.trim()
                  if (trimmed.isNotEmpty()) {
                    action = trimmed
                  }
                }
                // Finishing also needs a non-blank experience code; any other trigger action does
                // nothing on this path.
                if (action == "game_session_finish" && experienceCode.isNotBlank()) {
                  finishExperience(planetViewModel, experienceCode)
                }
              }
              "review" -> onReview()
              "game" -> {
                // Both codes must be non-blank, though neither is passed on to the calls below.
                if (experienceCode.isNotBlank() && step.stepId.isNotBlank()) {
                  planetViewModel.requestExperienceOverview()
                  onOpenGame()
                }
              }
              "dynamic" -> {
                // This path uses a separate helper instead of the inline Gson parse used when a
                // session exists.
                val layout = parseDynamicLayout(step)
                if (layout != null) {
                  onDynamic(layout)
                }
              }
              else -> {}
            }
          }
        }
        return Unit
      }
      else -> {
        val zoneId = first as ZoneId
        val wasFocused = fourth as MutableState<Boolean>
        val fieldValue = second as MutableState<TextFieldValue>
        val editing = third as MutableState<Boolean>
        val draft = fifth as State<ScheduledPublishDraft>
        val instant = sixth as State<Instant>
        val focusState = arg as FocusState
        // 获得焦点时全选文本
        if (focusState.isFocused && !wasFocused.value) {
          fieldValue.value = fieldValue.value.copy(
            selection = TextRange(0, fieldValue.value.text.length)
          )
        }
        // On focus loss, editing ends and the field is rebuilt from the draft's day count, which
        // discards unsaved typed text; for example, 7 days shows "7".
        if (!focusState.isFocused && wasFocused.value) {
          editing.value = false
          val text = draft.value.daysSince(instant.value, zoneId).toString()
          fieldValue.value = TextFieldValue(text)
        }
        // Stored after both checks, which compare against the previous focus state.
        wasFocused.value = focusState.isFocused
        return Unit
      }
    }
  }
}
