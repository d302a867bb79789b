/*
 * Cleans up a shared id-keyed map once an item's composition effect is disposed.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem

/** dispose 될 때 [item]의 id를 [map]에서 제거합니다. */
class WikiContentsListDisposeEffect(
    private val map: MutableMap<Int, *>,
    private val item: UserEncyclopediaItem,
) : DisposableEffectResult {
    /**
     * Removing an id that is absent leaves the map unchanged.
     */
    override fun dispose() {
        val key = item.id
        map.remove(key)
    }
}
