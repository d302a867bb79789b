package com.dalbenex.eltatec.data.local

/** (BusinessCacheSnapshot) => BusinessCacheSnapshot — 按 caseIndex 写对应字段 */
class BusinessCacheFieldSetter(
    private val items: List<Any?>,
    private val caseIndex: Int,
) : (BusinessCacheSnapshot) -> BusinessCacheSnapshot {
    /**
     * caseIndex 0–4 picks a field. Any other value, including a negative one, writes
     * searchHistoryKeywords. The result is a copy and s is left unchanged.
     */
    override fun invoke(s: BusinessCacheSnapshot) = when (caseIndex) {
        0 -> s.copy(orderedBusinesses = items)
        1 -> s.copy(hotSearchTags = items)
        2 -> s.copy(businessCategories = items)
        3 -> s.copy(citySelectCities = items)
        4 -> s.copy(tagCategoryPages = items)
        else -> s.copy(searchHistoryKeywords = items)
    }
}
