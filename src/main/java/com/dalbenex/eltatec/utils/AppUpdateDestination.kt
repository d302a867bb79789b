/*
 * Pairs an update URL with an optional store package name.
 */
package com.dalbenex.eltatec.utils

data class AppUpdateDestination(
    val url: String,
    val marketPackage: String?
)
