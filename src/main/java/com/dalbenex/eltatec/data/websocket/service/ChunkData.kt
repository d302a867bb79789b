/*
 * Holds one chunk of binary data with its size and hash, overriding equality so that chunks
 * compare by byte contents rather than by array identity.
 */
package com.dalbenex.eltatec.data.websocket.service

/**
 * 数据块数据
 */
data class ChunkData(val data: ByteArray, val size: Int, val hash: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ChunkData

        // contentEquals compares the arrays element by element; the generated data-class equality
        // would compare array references, so two chunks with equal bytes would be unequal.
        if (!data.contentEquals(other.data)) return false
        if (size != other.size) return false
        if (hash != other.hash) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines contentHashCode, size and hash with the multiplier 31, so chunks that are equal
        // under equals also hash alike.
        var result = data.contentHashCode()
        result = 31 * result + size
        result = 31 * result + hash.hashCode()
        return result
    }
}
