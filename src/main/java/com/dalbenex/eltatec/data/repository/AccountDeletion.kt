package com.dalbenex.eltatec.data.repository

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.ApiResponse

/** Maps an account deletion error response to a string resource, falling back to [defaultResId]. */
fun <T> getAccountDeletionErrorResId(response: ApiResponse<T>, defaultResId: Int): Int {
    // Keep the 13004 message check before the plain 13004 branch; otherwise
    // "account_deletion_not_enabled" would map to err_token_wrong.
    return when {
        response.code == 11000 -> R.string.err_user_deletion_time_expired
        response.code == 13004 && response.message == "account_deletion_not_enabled" -> R.string.err_account_deletion_not_enabled
        response.code == 13004 -> R.string.err_token_wrong
        else -> defaultResId
    }
}
