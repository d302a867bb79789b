package com.dalbenex.eltatec.data.remote

/**
 * Credential state needed by the token refresh path.
 */
internal interface TokenCredentialStore {
    /**
     * Lock that guards credential reads and writes. A change in the session value means the
     * account changed.
     */
    val credentialLock: Any
    val credentialSession: Long
}
