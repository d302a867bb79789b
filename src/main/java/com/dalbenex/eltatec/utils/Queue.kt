/*
 * Read-only queue contract that exposes the element count and the front element.
 */
package com.dalbenex.eltatec.utils

interface Queue<E> {

    val size: Int
    val front : E
}
