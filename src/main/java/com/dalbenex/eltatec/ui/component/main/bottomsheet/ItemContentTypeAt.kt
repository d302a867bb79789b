/*
 * Turns a list index into a content type by looking up items[index] and passing that item to
 * contentType.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

/**
 * 選択肢のインデックスを選択肢のタイプに変換する関数
 *
 * @property [items] 選択肢の一覧
 * @property [contentType] 選択肢のタイプを求める関数
 */
class ItemContentTypeAt(
    val items: List<Any?>,
    val contentType: (Any?) -> Any?
) : (Int) -> Any? {
    /**
     * The parameter order differs from the primary constructor, so the two constructors do not
     * clash after generic erasure.
     */
    constructor(contentType: (Int) -> Any?, items: List<Int>) : this(items, { contentType(it as Int) })

    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
