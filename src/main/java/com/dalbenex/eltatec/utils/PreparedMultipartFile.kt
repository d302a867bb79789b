/*
 * Represents a prepared upload that holds nothing: part and file return null on every call. Any
 * two instances are equal, and hashCode comes from the class so it agrees with that equality.
 */
package com.dalbenex.eltatec.utils

import java.io.File
import okhttp3.MultipartBody

internal class PreparedMultipartFile {
    val part: MultipartBody.Part?
        get() = null
    val file: File?
        get() = null

    override fun equals(other: Any?): Boolean = this === other || other is PreparedMultipartFile
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override fun toString(): String = "PreparedMultipartFile(part=$part, file=$file)"
}
