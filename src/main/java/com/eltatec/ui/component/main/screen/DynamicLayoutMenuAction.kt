/*
 * Turns taps in the chapter sheet into chapter actions. Choices other than "leave" are held in
 * selectedChapter until confirmed, while "leave" is sent at once. Both paths hide the sheet before
 * sending.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.sendChapterAction

// Mode 0 handles a tap on a chapter option, mode 1 confirms the chosen action.
class DynamicLayoutMenuAction private constructor(
    private val mode: Int,
    private val viewModel: PlanetViewModel,
    private val action: String,
    private val chapterId: String,
    private val sheetVisible: MutableState<Boolean>,
    private val selectedChapter: MutableState<String?>,
) : Function0<Unit> {
    /**
     * Parameter order selects the mode: putting viewModel first builds the confirm handler, and
     * putting action first builds the option-tap handler.
     */
    constructor(
        viewModel: PlanetViewModel,
        action: String,
        chapterId: String,
        sheetVisible: MutableState<Boolean>,
        selectedChapter: MutableState<String?>,
    ) : this(1, viewModel, action, chapterId, sheetVisible, selectedChapter)

    constructor(
        action: String,
        viewModel: PlanetViewModel,
        chapterId: String,
        sheetVisible: MutableState<Boolean>,
        selectedChapter: MutableState<String?>,
    ) : this(0, viewModel, action, chapterId, sheetVisible, selectedChapter)

    override fun invoke() {
        when (mode) {
            0 -> {
                // "leave" skips the selection step and leaves selectedChapter unchanged.
                if (action == "leave") {
                    sheetVisible.value = false
                    viewModel.sendChapterAction(chapterId, action)
                } else {
                    // Tapping the selected option again clears the selection.
                    selectedChapter.value = if (selectedChapter.value == action) null else action
                }
            }
            else -> {
                // The selection is cleared before sending, so no choice stays marked once the
                // action goes out.
                sheetVisible.value = false
                selectedChapter.value = null
                viewModel.sendChapterAction(chapterId, action)
            }
        }
    }
}
