/*
 * Declares the chat service type as an interface with no members.
 */
package com.dalbenex.eltatec.data.websocket.service

interface ChatService
