/*
 * Builds the dropdown entries for picking a planet privacy level, and applies a location snapshot
 * to map state. H3PrivacyLevelMenuItems emits a toggle row, then the first four levels inside an
 * animated section that the toggle opens, then the remaining levels. Each level is drawn by
 * H3PrivacyLevelMenuItem, which labels it and dots the one whose H3 resolution equals the current
 * one. Choosing a level only calls onSelect, so the menu keeps no selection of its own.
 * onLocationSnapshot changes nothing until the map is bootstrapped.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.FcAnimatedMenuSection
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.FcMenuDisclosureIcon
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.FcText
import com.dalbenex.eltatec.utils.PlanetPrivacyLevel

/**
 * Emits several rows with no layout of its own, so their arrangement comes from the caller's
 * content scope.
 */
@Composable
internal fun H3PrivacyLevelMenuItems(
    h3Resolution: Int,
    onSelect: (PlanetPrivacyLevel) -> Unit
) {
    // Expansion is remembered only in this composition, so it starts collapsed again whenever
    // these items re-enter composition.
    var isShowAll by remember { mutableStateOf(false) }

    // Toggle row with empty text: only the disclosure icon shows, and each click flips the
    // expanded flag.
    FcDropdownMenuItem(
        text = {},
        onClick = { isShowAll = !isShowAll },
        trailingIcon = {
            FcMenuDisclosureIcon(
                expanded = isShowAll
            )
        }
    )

    // The first levels are collapsed into an expandable section; the rest are always shown.
    FcAnimatedMenuSection(expanded = isShowAll) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // take(4) and drop(4) split the entries by declaration order, so the two loops
            // together show every level exactly once. With the eight levels the when below covers,
            // four are collapsible and four always visible.
            PlanetPrivacyLevel.entries.take(4).forEach { level ->
                H3PrivacyLevelMenuItem(
                    level = level,
                    h3Resolution = h3Resolution,
                    onSelect = onSelect
                )
            }
        }
    }

    PlanetPrivacyLevel.entries.drop(4).forEach { level ->
        H3PrivacyLevelMenuItem(
            level = level,
            h3Resolution = h3Resolution,
            onSelect = onSelect
        )
    }
}

/**
 * One menu row showing the precision index and level name, with a dot when level.h3Resolution
 * equals the given h3Resolution.
 */
@Composable
internal fun H3PrivacyLevelMenuItem(
    level: PlanetPrivacyLevel,
    h3Resolution: Int,
    onSelect: (PlanetPrivacyLevel) -> Unit
) {
    FcDropdownMenuItem(
        text = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Exhaustive when with no else, so adding a level to the enum breaks compilation
                // here until it gets a string resource.
                val levelName = when (level) {
                    PlanetPrivacyLevel.ULTRA_PRECISE -> R.string.planet_privacy_level_ultra_precise
                    PlanetPrivacyLevel.VERY_PRECISE -> R.string.planet_privacy_level_very_precise
                    PlanetPrivacyLevel.PRECISE -> R.string.planet_privacy_level_precise
                    PlanetPrivacyLevel.ACCURATE -> R.string.planet_privacy_level_accurate
                    PlanetPrivacyLevel.NEARBY -> R.string.planet_privacy_level_nearby
                    PlanetPrivacyLevel.APPROXIMATE -> R.string.planet_privacy_level_approximate
                    PlanetPrivacyLevel.GENERAL -> R.string.planet_privacy_level_general
                    PlanetPrivacyLevel.PLANETARY -> R.string.planet_privacy_level_planetary
                }

                // The format resource receives the precision index as its first argument and the
                // localized level name as its second.
                FcText(
                    text = stringResource(
                        R.string.priacy_setting_list_precision,
                        level.precisionIndex,
                        stringResource(levelName)
                    ),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = FcTextStyle.NORMAL.textStyle()
                )

                // Marks the currently selected resolution.
                if (level.h3Resolution == h3Resolution) {
                    // 8 dp vermilion circle placed after the label; with a full-width row and
                    // SpaceBetween, it sits at the row's far end.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(
                                color = FcColors.vermilion,
                                shape = CircleShape
                            )
                    )
                }
            }
        },
        onClick = { onSelect(level) }
    )
}

/**
 * A location to centre on after the privacy level changed ([bootstrapped] map): it becomes the map's movement
 * anchor and each go-to-map request count goes up one, which is what moves the camera there.
 */
internal fun onLocationSnapshot(
    bootstrapped: androidx.compose.runtime.MutableState<Boolean>,
    pendingLocationCenter: androidx.compose.runtime.MutableState<Boolean>,
    goToMapRequestEpochCount: androidx.compose.runtime.MutableDoubleState,
    factoredGoToMapRequestEpochCount: androidx.compose.runtime.MutableDoubleState,
    mapMovementAnchor: androidx.compose.runtime.MutableState<Any?>,
    center: com.dalbenex.eltatec.utils.LocationSnapshot,
) {
    // Before bootstrap the snapshot is discarded rather than stored, so a location that arrives
    // early has no effect later.
    if (!bootstrapped.value) return
    mapMovementAnchor.value = center
    // Both counters rise by exactly 1.0 for each accepted call, for example 3.0 becomes 4.0, so
    // they stay equal only if they started equal.
    goToMapRequestEpochCount.doubleValue += 1.0
    factoredGoToMapRequestEpochCount.doubleValue += 1.0
}
