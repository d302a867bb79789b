/*
 * Toggles a user's open encyclopedia section by playing a select or deselect sound and then
 * setting or removing that user's entry in wikiOpenSections.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.ui.component.main.PersonalPageState
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

internal class WikiSectionSelector(
    private val openSection: UserEncyclopediaItem?,
    private val context: Context,
    private val state: PersonalPageState,
    private val userCode: String
) : (UserEncyclopediaItem) -> Unit {
    override fun invoke(section: UserEncyclopediaItem) {
        // With section 4 open, tapping 4 gives false (deselect), tapping 7 gives true; with
        // nothing open, any tap selects.
        val selecting = openSection?.id != section.id
        SemanticInterfaceSounds.play(
            context,
            if (selecting) InterfaceSoundCue.Select else InterfaceSoundCue.Deselect
        )
        // Removal closes the section, and a set replaces any previously open id.
        if (!selecting) state.wikiOpenSections.remove(userCode)
        else state.wikiOpenSections.set(userCode, section.id)
    }
}
