package com.dalbenex.eltatec.data.model

/**
 * Outcome of an avatar upload: the stored file's url, a server refusal (message and/or a string
 * resource id as errorCode), or an exception.
 */
sealed interface AvatarUploadResult {
    data class Success(val url: String) : AvatarUploadResult

    data class Fail(val message: String? = null, val errorCode: Int? = null) : AvatarUploadResult

    data class Error(val exception: Exception) : AvatarUploadResult
}
