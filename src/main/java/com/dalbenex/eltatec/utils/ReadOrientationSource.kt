/*
 * Forwards reads to the wrapped source and stores any Exception a read throws in the shared Ref
 * before rethrowing it, so the Ref's holder can see the failure afterwards.
 */
package com.dalbenex.eltatec.utils

import kotlin.jvm.internal.Ref
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource

internal class ReadOrientationSource(
    private val error: Ref.ObjectRef<Exception>,
    source: BufferedSource,
) : ForwardingSource(source) {

    override fun read(sink: Buffer, byteCount: Long): Long {
        return try {
            super.read(sink, byteCount)
        } catch (e: Exception) {
            error.element = e
            throw e
        }
    }
}
