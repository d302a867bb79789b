package com.dalbenex.eltatec.ui.component.common

/** The group an avatar menu action belongs to. */
enum class AvatarActionSection {
    Communication,
    Interaction,
    Notification,
}
