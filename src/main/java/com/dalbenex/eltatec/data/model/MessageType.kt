/*
 * Lists the four kinds a message can be.
 */
package com.dalbenex.eltatec.data.model

/**
 * TEXT is the default type of a new Message.
 */
enum class MessageType {
    TEXT,
    IMAGE,
    DYNAMICLAYOUT,
    VOICE
}
