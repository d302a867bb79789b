package com.dalbenex.eltatec.ui.component.main.bottomsheet

/**
 * 選択肢のインデックスを選択肢のキーに変換する関数
 *
 * @property [items] 選択肢の一覧
 * @property [key] 選択肢のキーを求める関数
 */
class ItemKeyAt(val items: List<Any?>, val key: (Any?) -> Any?) : (Int) -> Any? {
    /**
     * Maps a list position to the key of the value at that position.
     */
    constructor(key: (Int) -> Any, items: List<Int>) : this(items, { key(it as Int) })

    /**
     * An index outside items throws. The key depends only on the item.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
