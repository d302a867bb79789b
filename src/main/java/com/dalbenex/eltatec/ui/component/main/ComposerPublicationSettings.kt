/*
 * Pairs a fixed Shanghai zone and a formatter with the visibility settings for one publication;
 * the settings class only carries defaults and does no conversion.
 */
package com.dalbenex.eltatec.ui.component.main

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Fixed zone, independent of the device's default zone.
 */
internal val ComposerShanghaiZone: ZoneId = ZoneId.of("Asia/Shanghai")
/**
 * 24-hour clock with zero-padded fields and no zone or offset in the output.
 */
internal val ComposerDateTimeFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** 一次发布使用的可见性设置。 */
data class ComposerPublicationSettings(
    val visibilityType: Int = 1,
    val whoCanSee: String? = null,
    val excludeBlocked: Boolean = true,
    val scheduledTime: Instant? = null,
    val saveAsDraft: Boolean = false,
    val excludeAllFriends: Boolean = false,
    /** The post goes out now even when a scheduled time is kept. */
    val publishImmediately: Boolean = false,
)
