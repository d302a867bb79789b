/*
 * Provides a Hilt singleton implementing ChatService, built with no dependencies and adding no
 * members.
 */
package com.dalbenex.eltatec.data.websocket.service

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ChatServiceImpl @Inject constructor() : ChatService
