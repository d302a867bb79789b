package com.dalbenex.eltatec.ui.component.common

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString

/**
 * 为组件设置供无障碍服务读取的文本语义。
 */
fun Modifier.textSemantics(text: String): Modifier = semantics { this.text = AnnotatedString(text) }
