/*
 * Classifies catalogue games as owned or shared-active, and formats their status labels and
 * amounts.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

val activeStatuses = setOf("active", "purchased", "in_progress")

/**
 * Shared games count only on an exact lowercase match with activeStatuses. Unshared ones use
 * isPurchasedNotShared's case-sensitive substring checks.
 */
val GameCatalogDetail.isActiveOrShared: Boolean
    get() = isPurchasedNotShared || (shared && purchaseStatus.lowercase() in activeStatuses)

val GameCatalogDetail.isPurchasedNotShared: Boolean
    get() = !shared &&
        (purchased || purchaseStatus.contains("active") || purchaseStatus.contains("purchased") || purchaseStatus.contains("in_progress"))

/**
 * A blank status and in_progress both show the play text; others, like on_hold, become On hold. A
 * positive share count appends the shared text.
 */
fun formatStatusLabel(shareCount: Int, status: String, context: Context): String {
    val normalizedStatus = status.trim().lowercase()
    val label = when (normalizedStatus) {
        "" -> context.getString(R.string.play)
        "running" -> context.getString(R.string.running)
        "paused" -> context.getString(R.string.paused)
        "in_progress" -> context.getString(R.string.play)
        else -> status.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }
    return if (shareCount > 0) {
        context.getString(R.string.label_count, label, context.getString(R.string.shared_count, shareCount))
    } else {
        label
    }
}

fun Double.formatAmount(): String {
    if (isInfinite() || isNaN() || this < 0) return ""

    // The input is treated as hundredths: 1234.5 rounds to 1235, then becomes 12.35.
    val amount = BigDecimal.valueOf(this).setScale(0, RoundingMode.HALF_UP).movePointLeft(2)
    return NumberFormat.getNumberInstance(Locale.getDefault()).apply {
        val normalizedAmount = if (amount.signum() == 0) {
            BigDecimal(BigInteger.ZERO, 0)
        } else {
            amount.stripTrailingZeros()
        }
        // Whole amounts get no decimals and others get exactly two: 1200 shows 12, and 1250 shows
        // 12.50 in English.
        minimumFractionDigits = if (normalizedAmount.scale() > 0) 2 else 0
        maximumFractionDigits = 2
    }.format(amount)
}
