/*
 * Groups a photo's base and gain bytes with their parsed metadata.
 */
package com.dalbenex.eltatec.utils

data class HdrImageParts(
    val base: ByteArray,
    val gain: ByteArray,
    val metadata: HdrGainMetadata,
    val primaryIsToneMap: Boolean,
)
