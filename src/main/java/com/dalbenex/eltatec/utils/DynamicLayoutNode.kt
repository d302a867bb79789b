package com.dalbenex.eltatec.utils

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence

/**
 * Sealed, so every exhaustive when over nodes must be updated whenever a subtype is added.
 */
@Immutable
sealed interface DynamicLayoutNode {
    @Immutable
    data class Text(
        val weight: String,
        val content: String,
        val alignment: String,
        val colors: List<Color>,
        val textEffect: String?
    ) : DynamicLayoutNode

    /**
     * Singletons with no payload: equality is by type, and toString gives the bare name.
     */
    @StabilityInferred(parameters = 1)
    data object FlexibleSpace : DynamicLayoutNode

    @Immutable
    data class FixedSpace(val width: Dp? = null, val height: Dp? = null) : DynamicLayoutNode

    @Immutable
    data class ColorsBackground(val colors: List<Color>) : DynamicLayoutNode

    @Immutable
    data class PhotoGroup(val width: Float, val height: Float, val hasCorner: Boolean) : DynamicLayoutNode

    /**
     * Not a node itself; it is only used as an element of PostHeader.seriesMembers.
     */
    @Immutable
    data class SeriesMember(
        val sequence: Int,
        val squareId: Int
    )

    @Immutable
    data class PostHeader(
        val timeString: String,
        val textContent: String,
        val recommending: Boolean,
        val nickname: String,
        val quoteName: String,
        val quoteNickname: String,
        val quoteUserCode: String,
        val quoteChannelCode: String,
        val quoteAvatarImageUrl: String,
        val userCode: String,
        val avatarImageUrl: String,
        val channelCode: String,
        val colorHexes: List<String>,
        val dropShadow: Boolean,
        val seriesMembers: List<SeriesMember>,
        val channelName: String?,
    ) : DynamicLayoutNode {
        /**
         * Computed in the body, so it is left out of equals, hashCode and copy. It is true when
         * recommending is set or channelName is non-null.
         */
        val opensNavigationMenu: Boolean
            get() = recommending || channelName != null
    }

    @Immutable
    data class Photo(
        val width: Float,
        val height: Float,
        val hasCorner: Boolean,
        val blurHash: String,
        val imageUrl: String,
        val aspectFill: Boolean,
        val hasDeclaredSize: Boolean,
    ) : DynamicLayoutNode

    @Immutable
    data class Video(
        val width: Float,
        val height: Float,
        val hasCorner: Boolean,
        val videoUrl: String,
        val aspectFill: Boolean,
        val looping: Boolean,
        val hasDeclaredSize: Boolean,
    ) : DynamicLayoutNode

    @Immutable
    data class Voice(
        val audioUrl: String,
        val duration: Double,
        val colors: List<Color>,
        val sentences: List<VoiceSentence>
    ) : DynamicLayoutNode

    @StabilityInferred(parameters = 1)
    data object Placeholder : DynamicLayoutNode

    @StabilityInferred(parameters = 1)
    data object Unsupported : DynamicLayoutNode

    @StabilityInferred(parameters = 1)
    data object HorizontalStack : DynamicLayoutNode

    @StabilityInferred(parameters = 1)
    data object UpToDownStack : DynamicLayoutNode

    @StabilityInferred(parameters = 1)
    data object BackToFrontStack : DynamicLayoutNode

    @StabilityInferred(parameters = 1)
    data object GridPin : DynamicLayoutNode

    @StabilityInferred(parameters = 1)
    data object Divider : DynamicLayoutNode
}
