package com.dalbenex.eltatec.ui.component.chat

enum class ChatDeliveryStatus {
    SENDING,
    UNCONFIRMED,
}
