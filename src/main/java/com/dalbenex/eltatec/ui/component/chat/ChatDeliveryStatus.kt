package com.dalbenex.eltatec.ui.component.chat

enum class ChatDeliveryStatus {
    SENDING,
    UNCONFIRMED,
    /** The server refused the message; its draft is given back. */
    REJECTED,
}
