package com.dalbenex.eltatec.utils

import java.io.DataOutputStream
import java.util.zip.CRC32

// A PNG chunk: length, type, data, then a CRC over type and data.
fun DataOutputStream.writeChunk(type: String, data: ByteArray, length: Int) {
    val typeBytes = type.toByteArray(Charsets.US_ASCII)
    writeInt(length)
    write(typeBytes)
    write(data, 0, length)
    val crc = CRC32()
    crc.update(typeBytes)
    crc.update(data, 0, length)
    // CRC32 yields an unsigned 32-bit value in a Long; toInt keeps its low four bytes for
    // writeInt.
    writeInt(crc.value.toInt())
}
