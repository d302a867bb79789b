package com.dalbenex.eltatec.ui.component.main.bottomsheet

/**
 * 選択肢のインデックスを選択肢のキーに変換する関数
 *
 * @property [items] 選択肢の一覧
 * @property [key] 選択肢のキーを求める関数
 */
private class ItemKeyAt(val items: List<Any?>, val key: (Any?) -> Any?) : (Int) -> Any? {
    /**
     * An index outside items throws. The key depends only on the item.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
