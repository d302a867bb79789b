/*
 * Sets a polite live-region description while isActive holds and no completion is present, and
 * otherwise leaves the semantics untouched.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import com.dalbenex.eltatec.ui.component.main.ComposerPublicationCompletion

class LiveRegionDescriptionLambda(
    val isActive: Boolean,
    val completion: ComposerPublicationCompletion?,
    val isPrimaryPhase: Boolean,
    val primaryLabel: String?,
    val secondaryLabel: String?,
    val detail: String?,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        if (isActive && completion == null) {
            // The chosen label and the detail are joined with ". " after nulls are dropped: label
            // "Uploading" with detail "40%" gives "Uploading. 40%", a null detail gives
            // "Uploading", and both null give an empty string.
            receiver.contentDescription =
                arrayOf(if (isPrimaryPhase) primaryLabel else secondaryLabel, detail)
                    .filterNotNull()
                    .joinToString(". ")
            receiver.liveRegion = LiveRegionMode.Polite
        }
    }
}
