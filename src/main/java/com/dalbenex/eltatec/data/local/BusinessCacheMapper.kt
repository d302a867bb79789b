/*
 * Acts as a one-argument function whose behavior caseIndex picks, with value as the fixed operand.
 * Case 0 passes value to removeSquareContent for the snapshot's own square posts and drafts. Cases
 * 1–5 negate, multiply, compare or wrap, and any other case builds a particle overlay for a draw
 * cache.
 */
package com.dalbenex.eltatec.data.local

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.random.Random

/**
 * 以一个整数参数 [value] 为输入、按 [caseIndex] 选择行为的单参函数。
 */
class BusinessCacheMapper(
    private val value: Int,
    private val caseIndex: Int,
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = when (caseIndex) {
        0 -> {
            val snapshot = arg as BusinessCacheSnapshot
            snapshot.copy(
                ownSquarePosts = removeSquareContent(value, snapshot.ownSquarePosts),
                ownSquareDrafts = removeSquareContent(value, snapshot.ownSquareDrafts),
            )
        }
        // With value 2, an arg of 3 gives -6 here and 6 in case 2. A non-Int arg throws
        // ClassCastException.
        1 -> -(arg as Int) * value
        2 -> (arg as Int) * value
        3 -> {
            arg as Int
            value
        }
        // toInt truncates the entry's value, so 2.9 matches a value of 2.
        4 -> ((arg as Map.Entry<*, *>).value as Number).toInt() == value
        5 -> {
            arg as Int
            listOf(value)
        }
        else -> {
            val scope = arg as CacheDrawScope
            // Seeding with value means the same value gives the same layout each time the cache is
            // rebuilt.
            val random = Random(value)
            // 以 value 为种子生成 42 个随机粒子：位置、半径、透明度
            val particles = ArrayList<Triple<Offset, Float, Float>>(42)
            for (i in 0 until 42) {
                val x = scope.size.width * random.nextFloat()
                val y = scope.size.height * random.nextFloat()
                // Radius spans 0.5–2.3 times density. Alpha on the next line spans 0.18–0.52.
                val radius = scope.density * (random.nextFloat() * 1.8f + 0.5f)
                val alpha = random.nextFloat() * 0.34f + 0.18f
                particles.add(Triple(Offset(x, y), radius, alpha))
            }
            // Particles are computed once per cache build and reused on every draw. Content is
            // drawn first, so the circles sit on top of it.
            scope.onDrawWithContent {
                drawContent()
                for ((center, radius, alpha) in particles) {
                    drawCircle(Color.White, radius, center, alpha)
                }
            }
        }
    }
}
