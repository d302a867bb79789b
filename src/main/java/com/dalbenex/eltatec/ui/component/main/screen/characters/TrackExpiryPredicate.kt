/*
 * Tests a map entry's track for expiry at the time given at construction; true means its exit
 * phase has finished.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

internal class TrackExpiryPredicate(
    private val time: Double
) : Function1<MutableMap.MutableEntry<String, CharacterTrack>, Boolean> {

    override fun invoke(entry: MutableMap.MutableEntry<String, CharacterTrack>): Boolean =
        with(CharacterScene) {
            entry.value.isExpired(time)
        }
}
