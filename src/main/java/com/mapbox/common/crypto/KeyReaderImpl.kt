package com.mapbox.common.crypto

import com.mapbox.bindgen.DataRef

/**
 * Copies the contents of the buffer behind [dataRef] into a new byte array.
 */
internal fun asByteArray(dataRef: DataRef): ByteArray {
    dataRef.buffer.run {
        // The array is sized to the buffer's capacity, not its remaining byte count.
        val data = ByteArray(capacity())
        get(data)
        return data
    }
}

internal fun SignatureAlgorithm.keyName(): String = when (this) {
    SignatureAlgorithm.ECDSA -> "EC"
}
