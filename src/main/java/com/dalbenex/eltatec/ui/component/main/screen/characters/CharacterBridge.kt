package com.dalbenex.eltatec.ui.component.main.screen.characters

class CharacterBridge {
    /** Last model heading per character id, kept while the server sends none. */
    val states = LinkedHashMap<String, Double>()
    companion object {
        // Null, NaN, infinite, zero and negative values all yield the fallback.
        fun positiveOr(value: Double?, fallback: Double): Double {
            val selected = value?.takeIf { it.isFinite() && it > 0.0 }
            return selected ?: fallback
        }
    }
}
