package com.dalbenex.eltatec.ui.component.main

/** Who a media pick is for: the avatar, a profile card import, the composer or the chat. */
enum class MediaSelectionTarget { Avatar, Card, Composer, Chat }

/** The kind of media picked. */
enum class SelectedMediaKind { Image, Video }
