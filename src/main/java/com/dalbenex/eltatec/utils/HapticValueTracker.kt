/*
 * Mutable holder for the last value seen by HapticOnValueChange.
 */
package com.dalbenex.eltatec.utils

class HapticValueTracker<T>(var value: T)
