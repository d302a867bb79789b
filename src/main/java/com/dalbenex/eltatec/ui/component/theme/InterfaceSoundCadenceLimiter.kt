package com.dalbenex.eltatec.ui.component.theme

/** Suppresses a cue played again within its minimum interval; hover cues share one key. */
internal class InterfaceSoundCadenceLimiter {
    /**
     * Not synchronized; callers must hold a lock.
     */
    private val lastPlayed = mutableMapOf<String, Long>()

    internal fun shouldPlay(cue: InterfaceSoundCue, now: Long): Boolean {
        // A zero or negative interval never suppresses a cue and records nothing.
        if (cue.minimumIntervalMillis <= 0L) return true
        val key = if (cue.assetName == "uisfx-zen-hover.mp3") "routine" else cue.name
        val last = lastPlayed[key]
        // A suppressed cue leaves the timestamp unchanged, so the interval counts from the last
        // cue that actually played.
        if (last != null && now - last < cue.minimumIntervalMillis) return false
        lastPlayed[key] = now
        return true
    }
}
