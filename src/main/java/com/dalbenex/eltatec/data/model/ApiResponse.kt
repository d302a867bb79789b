package com.dalbenex.eltatec.data.model

/**
 * The REST envelope {code, message, data}; code 200 is success.
 */
data class ApiResponse<out T>(
    val code: Int,
    val message: String,
    val data: T?
) {
    val isSucces: Boolean get() = code == 200
}
