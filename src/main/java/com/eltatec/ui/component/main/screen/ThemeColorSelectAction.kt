/*
 * Handles the pick of one colour pair from a theme dialog. Kind 0 sends the item's primary and
 * secondary colours as text colours through the composer session. Any other kind joins them with a
 * space and sends them as the square background through the view model. Either way, it then plays
 * the Select sound, closes the dialog and sets selectionState to -1.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

class ThemeColorSelectAction(
    private val viewModel: MainViewModel,
    private val colorItem: ThemeColorItem,
    private val context: Context,
    private val dialogState: MutableState<Boolean>,
    private val selectionState: MutableIntState,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val primaryColor = colorItem.primaryColor
                val secondaryColor = colorItem.secondaryColor
                val session = viewModel.composerSession
                // setTextColors is called and published only when tryStartSquareUpdate returns
                // true. Otherwise the colours are not sent, but the sound, the dialog close and
                // the reset still run.
                if (session.tryStartSquareUpdate()) {
                    session.finishPublish(
                        viewModel.studioService.setTextColors(
                            primaryColor,
                            secondaryColor
                        )
                    )
                }
                SemanticInterfaceSounds.play(
                    context,
                    InterfaceSoundCue.Select
                )
                dialogState.value = false
                selectionState.intValue = -1
            }
            else -> {
                // For example, primary "red" and secondary "blue" give "red blue".
                val s = colorItem.primaryColor + " " + colorItem.secondaryColor
                viewModel.setSquareBackgroundColorWs(
                    s
                )
                SemanticInterfaceSounds.play(
                    context,
                    InterfaceSoundCue.Select
                )
                dialogState.value = false
                // Both branches end with the same reset, after the dialog flag is cleared.
                selectionState.intValue = -1
            }
        }
    }
}
