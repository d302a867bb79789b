/*
 * Keeps personal-page state in Compose snapshot maps and states, so composables that read them
 * recompose when they change. currentIndex and selectIndex both check an index against
 * availableIndexes, so an index that is no longer offered is read or stored as Overview. Selecting
 * an index also leaves wiki edit mode and clears the paragraph target.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem

// 个人主页状态：页面索引、用户、屏蔽列表、正在变更的联系人与百科编辑状态。
internal class PersonalPageState {
    var generation: Long = 0L
    /**
     * Keyed by userCode, so each user's profile reopens on its last chosen page.
     */
    val pageIndexes: SnapshotStateMap<String, PersonalPageIndex> = mutableStateMapOf()
    val users: SnapshotStateMap<String, User> = mutableStateMapOf()
    val blocked: SnapshotStateMap<String, User> = mutableStateMapOf()
    var changingContact: String? by mutableStateOf(null)
    val wikiOpenSections: SnapshotStateMap<String, Int> = mutableStateMapOf()
    var wikiEditing: Boolean by mutableStateOf(false)
    var wikiWriteRefusals: Int by mutableStateOf(0)
    var wikiAddParagraphTo: Int? by mutableStateOf(null)

    // The wiki page is only offered for one's own page or when the user has encyclopedia entries.
    fun availableIndexes(user: User?, ownCode: String): List<PersonalPageIndex> = if (user == null) listOf(PersonalPageIndex.Overview) else PersonalPageIndex.entries.filter { it != PersonalPageIndex.Wiki || user.userCode == ownCode || !user.personalEncyclopedia.isNullOrEmpty() }
    /**
     * If the user's encyclopedia empties after Wiki was chosen, the map still holds Wiki, but
     * Overview is returned.
     */
    fun currentIndex(user: User?, ownCode: String): PersonalPageIndex { if (user == null) return PersonalPageIndex.Overview; val current = pageIndexes[user.userCode]; if (current != null && current in availableIndexes(user, ownCode)) return current; return PersonalPageIndex.Overview }
    /**
     * A null user changes nothing, not even the wiki edit flags.
     */
    fun selectIndex(user: User?, ownCode: String, index: PersonalPageIndex) { if (user == null) return; pageIndexes[user.userCode] = index.takeIf { it in availableIndexes(user, ownCode) } ?: PersonalPageIndex.Overview; wikiEditing = false; wikiAddParagraphTo = null }

    /** The open [section] is edited, like a section is added, in the wiki's edit mode. */
    @Suppress("UNUSED_PARAMETER")
    fun editWikiSection(section: UserEncyclopediaItem) { wikiEditing = true }
    fun addWikiSection() { wikiEditing = true }
}
