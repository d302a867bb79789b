/*
 * Holds one world-state message, which is a full snapshot, a delta or a demand, and can merge a
 * delta onto the previous state to give a full snapshot. normalizedSnapshot drops any move whose
 * id it cannot find without reporting it; movedIdsMissing detects that case beforehand from the
 * same removed, added and changed lists.
 */
package com.dalbenex.eltatec.data.model.websocket

import androidx.compose.runtime.internal.StabilityInferred
import java.io.Serializable

/**
 * 游戏世界增量状态
 *
 * 兼容协议：
 * - mode=full / 缺省：objects 是完整对象列表
 * - mode=delta：只描述 added / changed / removed / moved，需要客户端本地合并
 */
@StabilityInferred(parameters = 0)
data class GeoGameState(
    val seq: Long = 0,
    val state: String = "",
    val tickAt: Long = 0,
    val coordSystem: String = "",
    val mode: String = "",
    val perspective: String? = null,
    @Transient val perspectiveSpecified: Boolean = perspective != null,
    val objects: List<GeoGameObject>? = null,
    val added: List<GeoGameObject>? = null,
    val changed: List<GeoGameObject>? = null,
    val removed: List<String>? = null,
    val moved: List<GeoGameMoved>? = null,
    val locationDemand: PlanetLocationDemand? = null,
    val viewer: PlanetMapViewer? = null
) : Serializable {
    /**
     * Trimming and lower-casing make " Delta " match "delta".
     */
    private val normalizedMode: String
        get() = mode.trim().lowercase()

    val isDelta: Boolean
        get() = normalizedMode == "delta"

    val isDemand: Boolean
        get() = normalizedMode == "demand"

    /**
     * Any mode other than delta or demand counts as full, including an empty or unknown one.
     */
    val isFull: Boolean
        get() = !isDelta && !isDemand

    /**
     * delta 中是否有 moved 对象既不在前一状态（去掉 removed 后）中，也不在本次 added / changed 中
     */
    fun movedIdsMissing(previous: GeoGameState?): Boolean {
        if (!isDelta) return false
        val movedItems = moved
        if (movedItems.isNullOrEmpty()) return false
        val removedIds = removed.orEmpty().toSet()
        // Known ids are the previous objects minus removed ones, plus added and changed ones; with
        // no previous state, only added and changed ids count.
        val availableIds = previous?.objects.orEmpty()
            .map { it.id }
            .filter { it !in removedIds }
            .toMutableSet()
        availableIds.addAll(added.orEmpty().map { it.id })
        availableIds.addAll(changed.orEmpty().map { it.id })
        return movedItems.any { it.id !in availableIds }
    }

    fun normalizedSnapshot(previous: GeoGameState?): GeoGameState {
        // Any non-delta message, or a delta with no previous state, just has its delta lists
        // cleared; a null objects list becomes empty.
        if (!isDelta || previous == null) {
            return copy(
                mode = "full",
                objects = objects.orEmpty(),
                added = null,
                changed = null,
                removed = null,
                moved = null
            )
        }

        val removedIds = removed.orEmpty().toSet()
        val byId = previous.objects.orEmpty()
            .filterNot { it.id in removedIds }
            .toMutableList()

        // Changed items are applied before added ones, so an id present in both keeps the added
        // version.
        changed.orEmpty().forEach { item -> byId.upsert(item) }
        added.orEmpty().forEach { item -> byId.upsert(item) }
        // Moves apply after removals and upserts, so they can target newly added objects.
        moved.orEmpty().forEach { movement ->
            val index = byId.indexOfFirst { it.id == movement.id }
            if (index >= 0) {
                byId[index] = movement.applied(byId[index])
            }
        }

        // Perspective, location demand and viewer are taken from the previous state when this
        // delta leaves them unset.
        return copy(
            mode = "full",
            objects = byId,
            added = null,
            changed = null,
            removed = null,
            moved = null,
            perspective = if (perspectiveSpecified || perspective != null) perspective else previous.perspective,
            perspectiveSpecified = perspectiveSpecified || perspective != null || previous.perspectiveSpecified,
            locationDemand = locationDemand ?: previous.locationDemand,
            viewer = viewer ?: previous.viewer
        )
    }

    /**
     * Replaces the first item with a matching id in place, keeping list order, or else appends the
     * item.
     */
    private fun MutableList<GeoGameObject>.upsert(item: GeoGameObject) {
        val index = indexOfFirst { it.id == item.id }
        if (index >= 0) {
            this[index] = item
        } else {
            add(item)
        }
    }
}
