package com.dalbenex.eltatec.ui.component.common.barista

/** A subject the Barista can speak help on (BaristaSpeaker.speakTopic). */
enum class BaristaTopic {
    HOME,
    INFLUENCE_SCORE,
    RELATIONSHIPS,
    COMMUNICATE,
    FINDING_PEOPLE,
    INTIMACY,
    SQUARE,
    PLANET,
    REAL_LIFE_EXPERIENCES,
    CHAT,
    COMPOSER_ELIGIBILITY,
    TETHERED_EXPERIENCES,
    CHANNELS,
    CHANNEL_INTEREST,
    PERSONAL_WIKI,
}
