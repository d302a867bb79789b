package com.dalbenex.eltatec.utils

/**
 * A four-String callback that ignores its arguments and returns [Unit].
 * [kind] tells apart the call sites that share this class.
 */
class NoOpFourArgLambda(
    val kind: Int
) : Function4<String, String, String, String, Unit> {

    /**
     * Returns Unit for any four strings, whatever kind holds.
     */
    override fun invoke(p1: String, p2: String, p3: String, p4: String) = Unit
}
