package com.eltatec.ui.component.main.screen

/** 段落标题的显示状态：[sectionId] 段，[leaving] 表示是否处于离开阶段。 */
data class WikiRevealedTitle(val sectionId: Int, val leaving: Boolean)
