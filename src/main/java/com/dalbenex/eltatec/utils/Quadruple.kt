/*
 * Data holder of two Longs, an Int and a String, where second defaults to 30000L.
 */
package com.dalbenex.eltatec.utils

data class Quadruple<A, B, C, D>(
    val first : Long ,
    val second: Long = 30000L,
    val third: Int,
    val fourth: String
)
