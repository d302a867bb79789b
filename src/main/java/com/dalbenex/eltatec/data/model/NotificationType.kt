/*
 * Gives each notification type an integer mode code from 0 to 2.
 */
package com.dalbenex.eltatec.data.model

/**
 * DEFAULT's code 0 matches the default value of NotificationMode's fields.
 */
enum class NotificationType(val mode: Int) {
    DEFAULT(0),
    MANDATORY(1),

    REJECT(2)

}
