@file:JvmName("DebugFrameCadenceKt")

package com.dalbenex.eltatec.ui.component.debug

import kotlin.math.roundToInt

private const val P95_PERFECT_RATIO: Float = 0.95f

/**
 * 프레임 sample 목록에서 [DebugFrameCadence] 를 계산한다.
 *
 * 1. sample 이 없거나 [fallbackRefreshHz] 가 0 이하이거나 유효 intended timestamp 를 가진 sample 이
 *    2개 미만이면 sampledFrameCount 만 채운 cadence 반환.
 * 2. 세션별로 adjacent frame interval 을 누적해 평균 fps 산출. 활성 윈도우 ms 도 함께.
 * 3. missed vsync count = round(interval / expected vsync period) - 1 합.
 *    expected vsync period 는 sample 의 refreshRateHz 우선, 없으면 [fallbackRefreshHz] 로 폴백.
 */
internal fun computeCadence(samples: List<DebugFrameSample>, fallbackRefreshHz: Float): DebugFrameCadence {
    if (samples.isEmpty()) return DebugFrameCadence(sampledFrameCount = samples.size)
    if (fallbackRefreshHz <= 0f) return DebugFrameCadence(sampledFrameCount = samples.size)

    // Samples without an intended timestamp are dropped here. sampledFrameCount still counts every
    // sample passed in.
    val usableSamples = samples.filter { it.intendedVsyncTimestampNanos > 0L }
    if (usableSamples.size < 2) return DebugFrameCadence(sampledFrameCount = samples.size)

    val intervalsNanos = ArrayList<Long>(usableSamples.size - 1)
    var missedVsyncCount = 0
    // Intervals are paired only within one session, so idle time between sessions never counts as
    // a frame.
    usableSamples
        .groupBy { it.animationSessionId }
        .values
        .forEach { sessionSamples ->
            sessionSamples.zipWithNext().forEach { (prev, curr) ->
                val intervalNanos = curr.intendedVsyncTimestampNanos - prev.intendedVsyncTimestampNanos
                // Duplicate or out-of-order timestamps are skipped and add nothing to the missed
                // count.
                if (intervalNanos <= 0L) return@forEach
                intervalsNanos.add(intervalNanos)

                val expectedRefreshRateHz = curr.refreshRateHz.takeIf { it > 0f }
                    ?: prev.refreshRateHz.takeIf { it > 0f }
                    ?: fallbackRefreshHz
                val expectedIntervalNanos = 1_000_000_000.0 / expectedRefreshRateHz
                // At 60 Hz the period is about 16.67 ms. A 50 ms interval rounds to 3 periods, so
                // 2 are missed. An 8 ms interval rounds to 0, is raised to 1, and counts as 0
                // missed.
                missedVsyncCount += (
                    (intervalNanos / expectedIntervalNanos)
                        .roundToInt()
                        .coerceAtLeast(1) - 1
                    ).coerceAtLeast(0)
            }
        }

    // Average fps is the interval count over their total time. Three intervals summing to 50 ms
    // give 60 fps.
    val totalIntervalNanos = intervalsNanos.sum()
    // No interval survives when every session holds one sample or every gap is non-positive.
    if (intervalsNanos.isEmpty() || totalIntervalNanos <= 0L) {
        return DebugFrameCadence(sampledFrameCount = samples.size)
    }

    // p95 는 정렬된 interval(ms) 목록에서 lastIndex × 0.95 위치의 값.
    return DebugFrameCadence(
        activeFps = (intervalsNanos.size * 1_000_000_000.0 / totalIntervalNanos).toFloat(),
        sampledFrameCount = samples.size,
        activeWindowMillis = totalIntervalNanos / 1_000_000f,
        p95FrameIntervalMillis = intervalsNanos
            .map { it / 1_000_000f }
            .sorted()
            .let { sortedIntervals ->
                if (sortedIntervals.isEmpty()) {
                    0f
                } else {
                    // With 21 intervals, lastIndex 20 × 0.95 gives index 19. With 10 intervals,
                    // 8.55 rounds to 9, which is the maximum.
                    sortedIntervals[
                        (sortedIntervals.lastIndex * P95_PERFECT_RATIO)
                            .roundToInt()
                            .coerceAtMost(sortedIntervals.lastIndex)
                    ]
                }
            },
        missedVsyncCount = missedVsyncCount,
    )
}

/**
 * [nowNanos] 이전에 시작된 [DebugAnimationSessionWindow] 중 id 가 가장 큰 세션의 id 를 찾는다.
 * 해당 세션이 없으면 null.
 */
internal fun findLatestSessionId(sessions: List<DebugAnimationSessionWindow>, nowNanos: Long): Long? =
    sessions
        .asSequence()
        .filter { window -> window.startedAtNanos <= nowNanos }
        .maxOfOrNull { it.id }

/**
 * [nowNanos] 시점에 진행 중이던 [DebugAnimationSessionWindow] 중 id 가 가장 큰 세션의 id 를 찾는다.
 * 세션이 없으면 0 을 반환한다.
 */
internal fun findLatestSessionIdOrZero(sessions: List<DebugAnimationSessionWindow>, nowNanos: Long): Long =
    sessions
        .asSequence()
        .filter { window ->
            window.startedAtNanos <= nowNanos &&
                (window.endedAtNanos == null || nowNanos <= window.endedAtNanos)
        }
        .maxOfOrNull { it.id }
        ?: 0L
