/*
 * Holds one mutable, insertion-ordered map with untyped keys and values, exposed through
 * pendingOperations.
 */
package com.dalbenex.eltatec.ui.component.theme

class ConfirmedOperationSounds {
    val pendingOperations = LinkedHashMap<Any, Any>()
}
