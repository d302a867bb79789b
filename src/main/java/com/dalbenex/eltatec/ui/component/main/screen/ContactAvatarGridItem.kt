/*
 * Renders one contact avatar cell in a lazy grid, tilted by a per-user rotation and animated by a
 * staggered reveal and a scroll-edge transition. The grid calls invoke with an index into items,
 * and firstIndex moves that index to the contact's position in the whole list. Tapping the avatar
 * opens an AvatarActionMenu keyed by the user's code, and the menu's open callback is passed to
 * ContactAvatarMenuItem.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.AvatarActionMenu
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.common.verticalScrollEdgeTransition
import com.eltatec.ui.component.main.screen.hashToSignedFloat
import androidx.compose.ui.unit.dp

class ContactAvatarGridItem(private val items: List<User>,private val  firstIndex: Int,private val contactsRevealed: Boolean, private val contactsViewport: VerticalScrollTransitionViewport, private val avatarOuterSize: Float) {

    /**
     * The scope parameter is not read. The cell is built only from items[index] and the values
     * held by the constructor.
     */
    @Composable operator fun invoke(scope: LazyGridItemScope,index: Int) {
        val user=items[index]
        // The stagger counts from the contact's absolute position, not its position in items. For
        // example, with firstIndex 3, index 0 gets delay slot 3, so the reveal continues after
        // earlier cells.
        val contactIndex = firstIndex+index
        // Seeds the tilt from the numeric id. An id of 0 falls back to the hash of userCode, so
        // users without an id still get distinct tilts.
        val randomRotation=
            hashToSignedFloat(if (user.id != 0) user.id.toLong() else user.userCode.hashCode().toLong())

        // Modifiers apply in order: full width, tilt, reveal animation, then the viewport-driven
        // edge transition.
        Box(modifier = Modifier
            .fillMaxWidth()
            .rotate(randomRotation)
            .staggeredAppearance(contactsRevealed, contactIndex, 20.6)
            .verticalScrollEdgeTransition(contactsViewport),contentAlignment = Alignment.Center) {
            // The menu is keyed by userCode, and its content lambda receives the callback that
            // opens the menu.
            AvatarActionMenu(user.userCode,
                content = { open ->

                    ContactAvatarMenuItem(
                        size = avatarOuterSize.dp,
                        user = user,
                        openMenu = open,
                    )
                } )


        }
    }
}
