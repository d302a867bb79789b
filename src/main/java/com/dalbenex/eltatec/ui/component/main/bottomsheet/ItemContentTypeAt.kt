package com.dalbenex.eltatec.ui.component.main.bottomsheet

/**
 * 選択肢のインデックスを選択肢のタイプに変換する関数
 *
 * @property [items] 選択肢の一覧
 * @property [contentType] 選択肢のタイプを求める関数
 */
private class ItemContentTypeAt(
    val items: List<Any?>,
    val contentType: (Any?) -> Any?
) : (Int) -> Any? {
    /**
     * An index outside items throws. The type comes from the item, not its position.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
