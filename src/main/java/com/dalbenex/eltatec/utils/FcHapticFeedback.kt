package com.dalbenex.eltatec.utils

/** The kinds of haptic feedback the app plays (performHaptic). */
enum class FcHapticFeedback {
    Selection,
    Impact,
    RigidImpact,
    Success,
    Error,
    Celebration,
}
