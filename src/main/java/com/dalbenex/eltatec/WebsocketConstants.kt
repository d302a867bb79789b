package com.dalbenex.eltatec

// The one server setting: Java system property "eltatec.server", a base URL ending in '/'.
val BASE_URL: String = System.getProperty("eltatec.server", "http://127.0.0.1:8080/").let { if (it.endsWith("/")) it else "$it/" }

// The same host with the ws scheme and the ws path.
val BASE_URL_WEBSOCKET: String = BASE_URL.replaceFirst("http", "ws") + "ws"

// The go-service gateway under the same host.
val GO_SERVICE_BASE_URL: String = BASE_URL + "go-service/"
