package com.dalbenex.eltatec

import androidx.compose.ui.graphics.Color

// The one server setting: Java system property "eltatec.server", a base URL ending in '/'.
val BASE_URL: String = System.getProperty("eltatec.server", "http://127.0.0.1:8080/").let { if (it.endsWith("/")) it else "$it/" }

// The same host with the ws scheme and the ws path.
val BASE_URL_WEBSOCKET: String = BASE_URL.replaceFirst("http", "ws") + "ws"

// The go-service gateway under the same host.
val GO_SERVICE_BASE_URL: String = BASE_URL + "go-service/"

// The captcha service's app id and scene code (PnvsCaptchaVerifier); empty means no captcha is set up.
val PNVS_CAPTCHA_APP_ID: String = System.getProperty("eltatec.pnvs.appId", "")
val PNVS_CAPTCHA_SCENE_CODE: String = System.getProperty("eltatec.pnvs.sceneCode", "")

// The orange of the rotary progress figures.
val ROTARY_COLOR = Color(0xFFF59933)
