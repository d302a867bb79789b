/*
 * Shows a chat message's content in a sheet. A message of type DYNAMICLAYOUT has its JSON content
 * parsed into a DynamicLayout and drawn in a scrolling, shadowed card under a menu row; any other
 * message's content is loaded as an image. The menu row holds an open flag and an export-busy
 * flag, and its single item launches saveToGallery in the row's coroutine scope. saveToGallery
 * passes the layout to exportDynamicLayout. It reports the result only while the row is still
 * composed, the message is unchanged and the session generation matches the one captured at the
 * start.
 */
@file:JvmName("ChatContentViewSheetKt")

package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.app.Activity
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.request.ImageRequest
import com.google.gson.Gson
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.MessageType
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.HdrAsyncImage
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.fcBackgroudColor
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.cardShape
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.DynamicLayoutContent
import com.dalbenex.eltatec.utils.NavigationRibbonIconButton
import com.dalbenex.eltatec.utils.exportDynamicLayout
import com.dalbenex.eltatec.utils.findVideoUrl
import com.dalbenex.eltatec.utils.getMinHeight
import com.dalbenex.eltatec.utils.rememberPlayUrlState
import kotlinx.coroutines.launch

@Composable
@JvmName("ChatContentViewSheet_73KfpEQ")
fun ChatContentViewSheet(
    imageMessageDetail: com.dalbenex.eltatec.data.model.Message,
    width: Dp,
    height: Dp
) {
    // Every type other than DYNAMICLAYOUT takes the image branch below, so its content must be
    // something the image request can load.
    if (imageMessageDetail.type == MessageType.DYNAMICLAYOUT) {
        // Parsing is not remembered, so it runs again on each recomposition; Gson returns null for
        // empty content, which is why dynamicLayout is null-checked below.
        val dynamicLayout = Gson().fromJson(
            imageMessageDetail.content,
            DynamicLayout::class.java
        )
        // The background is applied before the bottom padding, so it also fills the strip of the
        // given height that is kept clear at the bottom.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(fcBackgroudColor)
                .padding(bottom = height)
                .shadowBehind(FcShadows.layer2, createSquircleShape(FcRadii.card))  // 浮层阴影
        ) {
            val outerPadding = 12.dp
            // Matches the card's 12dp start and end padding, e.g. a maxWidth of 360dp leaves
            // 336dp.
            val availableContentWidth = maxWidth - outerPadding * 2
            Column(
                modifier = Modifier
                    .background(Color.Transparent)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The menu row appears only when parsing produced a layout.
                if (dynamicLayout != null) {
                    ChatDynamicLayoutActions(imageMessageDetail, dynamicLayout)
                }
                // 动态渲染（带阴影）
                Card(
                    modifier = Modifier
                        .padding(start = outerPadding, top = outerPadding, end = outerPadding)
                        .shadowBehind(FcShadows.layer1, cardShape),
                    backgroundColor = if (SolarThemeController.activePhase.isDark) FcColors.surface else Color.White
                ) {
                    if (dynamicLayout != null) {
                        // The height comes from the caller's width, e.g. width 400dp gives 376f,
                        // while fixedWidth below uses the measured maxWidth; both subtract the
                        // same 24dp.
                        val containerHeight = getMinHeight(dynamicLayout, (width - outerPadding * 2).value)
                        // 视频 URL：在外部解析（不在动态布局内部参与重算）
                        val currentVideoUrl = rememberPlayUrlState(dynamicLayout.findVideoUrl())
                        // updatePlayUrl writes into the state held outside, so a URL changed from
                        // inside the layout survives its recompositions.
                        DynamicLayoutContent(
                            dynamicLayout,
                            modifier = Modifier.fillMaxSize(),
                            fixedWidth = availableContentWidth.value,
                            fixedHeight = containerHeight,
                            playUrl = currentVideoUrl.value,
                            updatePlayUrl = { currentVideoUrl.value = it }
                        )
                    }
                }
            }
        }
    } else {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The request is rebuilt on each recomposition, and crossfade animates the image in
            // once it loads.
            val imageModel = ImageRequest.Builder(LocalContext.current)
                .data(imageMessageDetail.content)
                .crossfade(true)
                .build()
            // Crop scales the image to cover the whole area and cuts off whatever overflows.
            HdrAsyncImage(
                model = imageModel,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }

}

/**
 * 动态布局页：右上角菜单 → 保存到相册
 */
@Composable
fun ChatDynamicLayoutActions(
    message: com.dalbenex.eltatec.data.model.Message,
    dynamicLayout: DynamicLayout
) {
    val context = LocalContext.current
    // Throws if the context is not a ViewModelStoreOwner; scoping to it returns the same
    // MainViewModel as other callers using that owner.
    val mainViewModel: MainViewModel = viewModel(viewModelStoreOwner = context as ViewModelStoreOwner)
    // Leaving composition cancels this scope, and with it any running export, which saveToGallery
    // lets propagate.
    val scope = rememberCoroutineScope()
    val compositionContext = rememberCompositionContext()
    // 最新消息（导出结束后用于校验）
    val latestMessage = rememberUpdatedState(message)
    
    // 追踪当前组件是否仍存活（离开组合时置为 false）
    val isActivityAlive = remember { mutableStateOf(true) }
    // Keyed on Unit, so the flag is only ever cleared once, when this composable leaves
    // composition; confirmClick reads it.
    DisposableEffect(Unit) {
        onDispose { isActivityAlive.value = false }
    }
    
    // 菜单展开状态（消息变化时重置）
    val dismissToken = remember(message) { mutableStateOf(false) }
    // Not keyed on message, unlike the menu flag, so a running export keeps the item disabled even
    // after the message changes.
    val exportInProgress = remember { mutableStateOf(false) }
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 12.dp, end = 12.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // Tapping toggles the menu, so a second tap closes it; the icon dims to half alpha
            // while it is open.
            NavigationRibbonIconButton(
                icon = Icons.Rounded.Menu,
                contentDescription = stringResource(R.string.navigation_menu),
                onClick = { dismissToken.value = !dismissToken.value },
                alpha = if (dismissToken.value) 0.5f else 1f
            )
            FcDropdownMenu(
                expanded = dismissToken.value,
                onDismissRequest = { dismissToken.value = false }
            ) {
                // Reading the flag here disables the item while an export runs; saveToGallery also
                // checks the flag itself.
                val exportBusy = exportInProgress.value
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.share_sheet_share_to_gallery)) },
                    onClick = {
                        dismissToken.value = false
                        scope.launch {
                            // Passes the message from this composition together with
                            // latestMessage, so the export can later tell whether the shown
                            // message has changed.
                            saveToGallery(
                                mainViewModel = mainViewModel,
                                context = context,
                                layout = dynamicLayout,
                                compositionContext = compositionContext,
                                message = message,
                                exportInProgress = exportInProgress,
                                isActivityAlive = isActivityAlive,
                                latestMessage = latestMessage
                            )
                        }
                    },
                    enabled = !exportBusy
                )
            }
        }
    }
}


/**
 * 保存到相册：离屏渲染动态布局并导出
 * • 使用 confirmClick() 确保提示展示前检查状态
 * • 防止并发：exportInProgress 标志，重复点击直接跳过
 * • CancellationException 必须 rethrow，不被 catch (Exception) 拦截，否则会出现"取消后继续执行"的幽灵协程
 */
suspend fun saveToGallery(
    mainViewModel: MainViewModel,
    context: android.content.Context,
    layout: DynamicLayout,
    compositionContext: androidx.compose.runtime.CompositionContext,
    message: com.dalbenex.eltatec.data.model.Message,
    exportInProgress: MutableState<Boolean>,
    isActivityAlive: MutableState<Boolean>,
    latestMessage: State<com.dalbenex.eltatec.data.model.Message>
) {
    // 防并发：已有导出任务在执行，直接跳过
    if (exportInProgress.value) return
    // 捕获 session 纪元
    val exportSessionGeneration = mainViewModel.unifiedContentService.sessionGeneration
    // 多重检查：组件已销毁、消息已变化或 session 已切换时直接返回（不弹提示）
    fun confirmClick(): Boolean {
        // False once the row has left composition, so no message is shown for a sheet that is
        // gone.
        if (!isActivityAlive.value) return false
        // Compares by equality, not identity, against the newest message given to the composable.
        if (latestMessage.value != message) return false
        // 检查 session 纪元，防止跨 session 操作
        if (mainViewModel.unifiedContentService.sessionGeneration != exportSessionGeneration) return false
        return true
    }
    // No suspension point lies between the check at the top and this write, so a second launch
    // that runs after it returns at once.
    exportInProgress.value = true
    // The CancellationException catch must come first because it is a subclass of Exception;
    // otherwise a cancel would show the failure message.
    try {
        // A context that is not an Activity throws here, and that lands in the generic catch as a
        // failure.
        val activity = context as Activity
        val contentView = activity.findViewById<View>(android.R.id.content)
        // Width in pixels of the activity's content view; it is 0 if that view has not been laid
        // out yet.
        val hostWidthPx = contentView.width
        // confirmClick is passed as a function reference, so the export can consult the same three
        // conditions while it runs.
        exportDynamicLayout(
            activity,
            layout,
            hostWidthPx,
            compositionContext,
            ::confirmClick
        )
        // Checked again after the export returns, since the row, message or session may have
        // changed while it suspended.
        if (confirmClick()) {
            mainViewModel.showToast(
                context.getString(R.string.result_save_gallery_success),
                InterfaceSoundCue.Check,
                2_000L
            )
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        // 协程被取消：必须 rethrow 让取消传播，不走失败提示
        throw e
    } catch (_: Exception) {
        // Any failure, including the cast above, shows a message only if the same three conditions
        // still hold.
        if (confirmClick()) {
            AppFeedback.showMessage(context.getString(R.string.result_save_gallery_failed))
        }
    } finally {
        // Runs on success, failure and cancellation alike, so the menu item is always enabled
        // again afterwards.
        exportInProgress.value = false
    }
}
