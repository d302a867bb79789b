/*
 * Option-pick handler for a dropdown. It collapses the menu. If the option differs from the
 * pending selection, or from the current value when nothing is pending, it records the option and
 * plays the Select sound. Both modes run identical steps.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

class LifecycleAccessibilityObserver(
    private val option: String,
    private val context: Context,
    private val expanded: MutableState<Boolean>,
    private val selectedValue: MutableState<String?>,
    private val currentValue: MutableState<String?>,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                    expanded.value = false
                    // E.g. with selectedValue null and currentValue "A", picking "A" only
                    // collapses the menu, while picking "B" sets selectedValue to "B" and plays
                    // the sound.
                    if ((selectedValue.value ?: currentValue.value) != option) {
                        selectedValue.value = option
                        SemanticInterfaceSounds.play(context, InterfaceSoundCue.Select)
                    }
                }

            else -> {
                    expanded.value = false
                    if ((selectedValue.value ?: currentValue.value) != option) {
                        selectedValue.value = option
                        SemanticInterfaceSounds.play(context, InterfaceSoundCue.Select)
                    }
                }
        }
    }
}
