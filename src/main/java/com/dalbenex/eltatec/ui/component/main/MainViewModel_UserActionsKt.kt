@file:JvmName("MainViewModel_UserActionsKt")

package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.Tag

fun MainViewModel.addUserTag(text: String) {
    // The blank check runs before trim. The new tag is placed first.
    if (text.isBlank()) return
    observableUser.userTags = listOf(Tag(title = text.trim())) + observableUser.userTags
    userService.updateUserInfo(observableUser.toUser())
}

fun MainViewModel.removeUserTag(tag: Tag) {
    // Only the first equal tag is removed.
    observableUser.userTags = observableUser.userTags - tag
    userService.updateUserInfo(observableUser.toUser())
}
