package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.State
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.utils.DynamicLayoutPresentation

/**
 * Layout 样式共用的基础参数。
 *
 * @param playbackPageState 播放驱动的当前页读取源，可为 null。
 * @param presentation 布局的展示形态，默认 [DynamicLayoutPresentation.FixedPreview]。
 */
data class TravelingLayoutParameters(
    val layout: DynamicLayout,
    val width: Float,
    val height: Float,
    val squarePostId: Int?,
    val squareChannelOnclick: (String, String, String, String) -> Unit,
    val searchUserClick: (String) -> Unit,
    val openSquarePost: (Int) -> Unit,
    val nickname: String = "",
    val page: Int = 0,
    val currentPage: Int = 0,
    val playUrl: String,
    val updatePlayUrl: (String) -> Unit,
    val onContentTap: () -> Unit = { },
    /** 叶内容自然高度的回传，可为 null。 */
    val onNaturalHeightChange: ((Float) -> Unit)? = null,
    /** 已缓存的自然高度。 */
    val cachedNaturalHeight: Float? = null,
    val playbackPageState: State<Int>? = null,
    val presentation: DynamicLayoutPresentation = DynamicLayoutPresentation.FixedPreview,
    /** 动效的激活开关，默认 true。 */
    val isActive: Boolean = true,
)
