package com.dalbenex.eltatec.utils

// Why the client stopped for good (no more reconnects).
enum class SocketStopReason { SESSION_REPLACED, ACCOUNT_UNAVAILABLE, AUTHENTICATION_REJECTED }

// What returning to the foreground does to the socket.
enum class ForegroundReconnectAction { NONE, RECONNECT_NOW, REPLACE_STALE_CONNECTION }
