/*
 * Bundles what the find-people view shows. key reduces it to a list whose equality uses only a few
 * fields of selected and card.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.NearbyUserSummary

data class FindPeopleSnapshot(
    val content: String,
    val people: List<NearbyUserSummary>,
    val selected: NearbyUserSummary?,
    val card: CardImportSnapshot
) {
    val key: List<Any?>
        get() = listOf(
            content,
            selected?.userCode,
            selected?.id,
            if (content == "card") {
                // The early card phases all share the same "deck" presentation.
                if (card.phase in setOf("idle", "reading", "finding")) "deck" else card.phase
            } else {
                // Outside the card content, the card phase is left out of the key.
                null
            },
            card.person?.userCode,
            card.error
        )
}
