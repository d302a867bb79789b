package com.dalbenex.eltatec.utils

// Orders dancers by their displaced vertical position.
class WaltzingDancerComparator : Comparator<Dancer> {
    override fun compare(a: Dancer, b: Dancer): Int {
        // The smaller displaced y sorts first, and equal positions compare as 0.
        val az = a.dy + a.glyph.center.y
        val bz = b.dy + b.glyph.center.y
        return az.compareTo(bz)
    }
}
