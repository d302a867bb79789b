/*
 * Runs the composer's publish step. It returns false when submission is blocked and true once the
 * access check passes. The gates run in order: canSubmit, then the model's access check, then the
 * visibility settings. Only after all three pass is one of three session publish calls chosen, for
 * a draft, a scheduled post or an immediate post.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.ComposerDateTimeFormatter
import com.dalbenex.eltatec.ui.component.main.ComposerShanghaiZone
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.performHaptic
import java.time.Instant

internal fun submitPublication(
    canSubmit: Boolean,
    context: Context,
    model: MainViewModel,
    shouldShake: MutableState<Boolean>,
): Boolean {
    if (!canSubmit) {
        shouldShake.value = true
        return false
    }
    performHaptic(
        context = context,
        feedback = FcHapticFeedback.Impact,
    )
    val hasAccess =
        model.canSubmitComposer()
    if (!hasAccess) {
        SemanticInterfaceSounds.play(context, InterfaceSoundCue.Error)
        model.showNoticeRes(R.string.common_location_access_needed)

        return false
    }
    SemanticInterfaceSounds.play(context, InterfaceSoundCue.Press)
    val nowInstant = Instant.now()
    val settings = model.composerPublicationSettings
    // Valid types are 0, 1 and 2, and type 2 also needs whoCanSee; so type 2 with a blank list
    // shows a message and returns true without publishing.
    if (
        settings.visibilityType !in 0..2 ||
        (settings.visibilityType == 2 && settings.whoCanSee.isNullOrBlank())
    ) {
        return true.also { model.showMessage(R.string.post_visibility_selection_invalid) }
    }
    // Type 1 sets replyBefore; only type 2 passes the whoCanSee value on.
    val replyBefore =
        settings.visibilityType == 1
    val specifiedFriendIDsOrGroupIDs =
        if (settings.visibilityType == 2) settings.whoCanSee else null
    // A time that is not strictly in the future, or publishImmediately, leaves this null so the
    // post goes out now; it is formatted in ComposerShanghaiZone.
    val scheduledTimeForPublish =
        settings.scheduledTime?.takeIf {
            // For example, a scheduled time one hour after nowInstant with publishImmediately
            // false yields a formatted string.
            !settings.publishImmediately &&
                it.compareTo(nowInstant) > 0
        }?.atZone(ComposerShanghaiZone)?.format(ComposerDateTimeFormatter)
    when {
        // A draft wins over a schedule: with saveAsDraft set, the scheduled time is ignored.
        settings.saveAsDraft -> model.composerSession.publishQuote(specifiedFriendIDsOrGroupIDs, replyBefore)
        scheduledTimeForPublish != null ->
            model.composerSession.publishReplyContent(
                scheduledTimeForPublish,
                specifiedFriendIDsOrGroupIDs,
                replyBefore,
            )

        else -> model.composerSession.publishContent(specifiedFriendIDsOrGroupIDs, replyBefore)
    }
    return true
}
