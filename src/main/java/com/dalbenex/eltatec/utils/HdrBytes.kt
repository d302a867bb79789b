/*
 * Reads forward through a byte array up to end, and each read moves position. advance checks each
 * move in Long arithmetic, so position plus distance cannot overflow past end.
 */
package com.dalbenex.eltatec.utils

internal class HdrBytes(
    val bytes: ByteArray,
    start: Int = 0,
    val end: Int = bytes.size,
) {
    var position: Int = start

    fun advance(distance: Int) {
        require(distance >= 0)
        val nextPosition = position.toLong() + distance.toLong()
        require(nextPosition <= end.toLong())
        position += distance
    }

    fun readString(length: Int): String {
        val currentPosition = position
        advance(length)
        return String(bytes.copyOfRange(currentPosition, position), Charsets.US_ASCII)
    }

    /**
     * Reads big-endian, so bytes 01 02 give 258. An eight-byte read whose first byte is 0x80 or
     * more fails the require, which keeps the result non-negative.
     */
    fun readLongOfBytes(byteLength: Int): Long {
        require(byteLength >= 0 && byteLength < 9)
        val currentPosition = position
        require(currentPosition >= 0 && (currentPosition.toLong() + byteLength.toLong()) <= end)
        
        var value = 0L
        for (i in 0 until byteLength) {
            require(value <= 0x7FFFFFFFFFFFFFL)
            val b = bytes[position++]
            value = (value shl 8) or (b.toLong() and 0xFFL)
        }
        return value
    }
}
