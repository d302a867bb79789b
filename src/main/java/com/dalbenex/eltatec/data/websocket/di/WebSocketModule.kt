/*
 * Declares a Hilt module installed in the application-wide singleton component; its body holds no
 * bindings.
 */
package com.dalbenex.eltatec.data.websocket.di

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class WebSocketModule
