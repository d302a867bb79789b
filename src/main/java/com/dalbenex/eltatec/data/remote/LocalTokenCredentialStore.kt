package com.dalbenex.eltatec.data.remote

import com.dalbenex.eltatec.data.local.LocalData

private class LocalTokenCredentialStore(
    private val localData: LocalData
) : TokenCredentialStore {
    override val credentialLock: Any get() = localData.credentialLock
    override val credentialSession: Long get() = localData.credentialSession
}
