/*
 * Callback that tells the composer session the publication animation with the given sequence
 * number has finished.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel

internal class PublicationAnimationCompletion(
    private val model: MainViewModel
) : (Long) -> Unit {
    override fun invoke(sequence: Long) = model.composerSession.markAnimationComplete(sequence)
}
