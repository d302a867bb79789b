package com.eltatec.ui.component.main.screen

import kotlin.Pair

/** 示例条目：名称 + 若干(段落标题, 正文)。 */
internal data class WikiExample(val name: String, val sections: List<Pair<String, String>>)
