/*
 * Exposes LocalData's credential lock and session value as a TokenCredentialStore, read again on
 * every access.
 */
package com.dalbenex.eltatec.data.remote

import com.dalbenex.eltatec.data.local.LocalData

internal class LocalTokenCredentialStore(
    val localData: LocalData
) : TokenCredentialStore {
    override val credentialLock: Any get() = localData.credentialLock
    override val credentialSession: Long get() = localData.credentialSession
}
