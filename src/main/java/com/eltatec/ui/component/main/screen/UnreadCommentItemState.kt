package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalbenex.eltatec.data.model.Square

/** Per-comment selections of the unread comments list: action target, its tracks and the chosen destinations. */
class UnreadCommentItemState {
    var actionTarget: Square? by mutableStateOf(null)
    var trackNodes: List<Square> by mutableStateOf(emptyList())
    var destinationDomains: List<String> by mutableStateOf(emptyList())
    var destinationAction: String? by mutableStateOf(null)
}
