package com.dalbenex.eltatec.ui.component.main.screen.characters

class CharacterBridge {
    val states = LinkedHashMap<String, CharacterState>()
    companion object {
        // Null, NaN, infinite, zero and negative values all yield the fallback.
        fun positiveOr(value: Double?, fallback: Double): Double {
            val selected = value?.takeIf { it.isFinite() && it > 0.0 }
            return selected ?: fallback
        }
    }
}
