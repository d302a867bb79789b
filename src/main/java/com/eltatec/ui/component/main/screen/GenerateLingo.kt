package com.eltatec.ui.component.main.screen

/**
 * The text a hidden string key stands for. Nothing here decodes a key: the key itself is handed
 * back, and that is what its caller shows (the detail menu's Echo entry).
 */
fun generateLingo(key: String): String = key
