/*
 * Immutable record of what a media selection is for: its target, account, owner and media kind.
 */
package com.dalbenex.eltatec.ui.component.main

internal data class MediaSelectionContext(
                      val target: MediaSelectionTarget,
                      val accountId: Int,
                      val accountCode: String,
                      val owner: String,
                      val kind: SelectedMediaKind
)
