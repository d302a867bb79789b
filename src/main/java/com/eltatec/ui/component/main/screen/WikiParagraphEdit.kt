package com.eltatec.ui.component.main.screen

/**
 * 编辑中的段落：
 * [Add]  = 在 [sectionId] 段新增段落；
 * [Edit] = 编辑 [sectionId] 段中第 [Edit.index] 条段落。
 */
internal sealed interface WikiParagraphEdit {
    /**
     * Both cases expose this, so callers can read the target section without matching on the case.
     */
    val sectionId: Int
    data class Add(override val sectionId: Int) : WikiParagraphEdit
    data class Edit(override val sectionId: Int, val index: Int) : WikiParagraphEdit
}
