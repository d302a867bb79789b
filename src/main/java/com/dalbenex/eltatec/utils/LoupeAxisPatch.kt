/*
 * Holds two float ranges, from–to and sourceFrom–sourceTo, as values.
 */
package com.dalbenex.eltatec.utils

data class LoupeAxisPatch(
    val from: Float,
    val to: Float,
    val sourceFrom: Float,
    val sourceTo: Float,
)
