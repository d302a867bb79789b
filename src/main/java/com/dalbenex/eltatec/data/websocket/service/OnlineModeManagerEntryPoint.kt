/*
 * Lets code outside constructor injection fetch the OnlineModeManager from the singleton Hilt
 * component.
 */
package com.dalbenex.eltatec.data.websocket.service

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface OnlineModeManagerEntryPoint {
    fun getOnlineModeManager(): OnlineModeManager
}
