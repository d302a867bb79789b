/*
 * Draws the chat input panel as a composable built from its constructor arguments. An optional
 * quote preview sits above a row with three parts: video and microphone toggles on the left, the
 * composer in the middle, and the notification toggle and media button on the right. Each toggle
 * takes its icon, label and highlight from a presentationState disable flag, where 0 means
 * enabled, and from the robot flag. Clicks go back out through the callbacks. The panel's own
 * state is the composition state it remembers, and the media button switches between the picker
 * and an attachment menu based on the upload maps in chatViewModel for conversationKey.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import android.net.Uri
import android.view.TextureView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonOff
import androidx.compose.material.icons.rounded.Photo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.UnifiedContentReferenceState
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.voice.OnDeviceSpeech
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTakeResult
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import androidx.lifecycle.compose.LifecycleSwitchFunction1
import okhttp3.MultipartBody

/**
 * Holds every dependency of the panel and exposes one composable entry point, so callers draw it
 * by invoking the instance. The mutable states it receives (input text, focus, picker key) belong
 * to the caller, which reads what the panel writes into them.
 */
internal class ChatInputPanelContent(
    private val mainViewModel: MainViewModel,
    private val onQuoteSelected: (UnifiedContentQuote) -> Unit,
    private val robotState: ChatRobotState,
    private val presentationState: ChatPresentationState,
    private val videoLocked: Boolean,
    private val onVideoToggle: (Boolean, Boolean) -> Unit,
    private val audioLocked: Boolean,
    private val onAudioToggle: (Boolean, Boolean) -> Unit,
    private val chatViewModel: ChatViewModel,
    private val videoViewFactory: (Context) -> TextureView,
    private val focusManager: FocusManager,
    private val gradientStyle: ChatGradientStyle,
    private val onFocusChanged: (Boolean) -> Unit,
    private val inputFocusedState: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
    private val inputState: MutableState<TextFieldValue>,
    private val onSendText: (String) -> Boolean,
    private val onMessageAction: (Message) -> Boolean,
    private val notificationsLocked: Boolean,
    private val onNotificationToggle: (Boolean) -> Unit,
    private val conversationKey: String,
    private val presentation: ChatPresentation,
    private val imagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val mediaPickerState: MutableState<String>,
    private val onUploadMedia: (String, List<MultipartBody.Part>, List<String>) -> Boolean,
    private val holdCallMicrophone: (Boolean) -> Unit,
) {
    /**
     * Builds the layout on each recomposition from the current values of the view models and
     * flags. Nothing is cached between calls except what remember keeps.
     */
    @Composable
    operator fun invoke() {
        // Read once here so the pending-upload check in the right column uses the same snapshot as
        // the rest of this pass.
        val uploads = chatViewModel.mediaUploads
        Column {
            Column(
                modifier = Modifier.padding(
                    start = FcSpacing.tight,
                    end = FcSpacing.tight,
                    bottom = FcSpacing.tight,
                ),
                verticalArrangement = Arrangement.Center,
            ) {
                // The preview appears only while mainViewModel has a quote in progress. It is
                // wrapped as the Available reference state, and its selection lambda is remembered
                // against onQuoteSelected so the preview gets a stable callback until that
                // callback changes.
                val quotingUnifiedContent = mainViewModel.quotingUnifiedContent
                if (quotingUnifiedContent != null) {
                    UnifiedContentQuotePreview(
                        UnifiedContentReferenceState.Available(quotingUnifiedContent),
                        Modifier.padding(horizontal = FcSpacing.gridSeam).fillMaxWidth(),
                        FcSpacing.tight,
                        remember(onQuoteSelected) {
                            { quote: UnifiedContentQuote -> onQuoteSelected(quote) }
                        },
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Video and microphone toggles
                    Column(
                        verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        val robotActive = robotState.isWithRobot
                        // Any non-zero value disables video. For example, 0 gives the Person icon
                        // when no robot is present, while 1 gives PersonOff and no highlight
                        // whatever videoLocked is.
                        val videoEnabled = presentationState.isDisableVideo.value == 0
                        // The control is highlighted only when video is locked, enabled and the
                        // robot is inactive. The click hands onVideoToggle the state asked for
                        // (the opposite of the lock), then the robot flag.
                        ChatPanelControl(
                            if (videoEnabled && !robotActive) Icons.Rounded.Person else Icons.Rounded.PersonOff,
                            stringResource(
                                if (videoEnabled && !robotActive) {
                                    // When video is usable the label depends on videoLocked. One
                                    // fixed label covers both disabled video and an active robot.
                                    if (videoLocked) 2131952028 else 2131952029
                                } else {
                                    2131952027
                                }
                            ),
                            videoLocked && videoEnabled && !robotActive,
                            videoEnabled,
                            remember(robotActive, onVideoToggle, videoLocked) {
                                { onVideoToggle(!videoLocked, robotActive) }
                            },
                        )
                        // Follows the same rules as video. For example, with audioLocked true, the
                        // flag 0 and no robot, the control is highlighted and a click calls
                        // onAudioToggle(false, false).
                        val audioEnabled = presentationState.isDisableAudio.value == 0
                        ChatPanelControl(
                            if (audioEnabled && !robotActive) Icons.Rounded.Mic else Icons.Rounded.MicOff,
                            stringResource(
                                if (audioEnabled && !robotActive) {
                                    if (audioLocked) 2131952016 else 2131952017
                                } else {
                                    2131952015
                                }
                            ),
                            audioLocked && audioEnabled && !robotActive,
                            audioEnabled,
                            remember(robotActive, onAudioToggle, audioLocked) {
                                { onAudioToggle(!audioLocked, robotActive) }
                            },
                        )
                    }
                    // The input area is as tall as two stacked controls plus their spacing
                    val controlSize = scaledDimension(45.dp)
                    // The height is gridSeam plus two 45 dp controls, so the middle column lines
                    // up with the stacked toggles. weight(1f) gives it the width the two side
                    // columns leave, and Bottom keeps the composer at the bottom edge.
                    Column(
                        modifier = Modifier
                            .height(FcSpacing.gridSeam + controlSize * 2f)
                            .weight(1f),
                        verticalArrangement = Arrangement.Bottom,
                    ) {
                        // Created outside the animated content, so the same source and focus state
                        // survive a switch between camera and text field. It is shared with the
                        // BasicTextField, which feeds focus interactions into it.
                        val interactionSource = remember { MutableInteractionSource() }
                        val isFocused = interactionSource.collectIsFocusedAsState()
                        // Animates between the camera preview (videoLocked true) and the text
                        // composer (false), with no blur during the swap.
                        BlurReplaceAnimatedContent(
                            targetState = videoLocked,
                            label = "chatCameraInput",
                            blurRadius = 0f,
                        ) { showCamera ->
                            ChatCameraInputContent(
                                showCamera,
                                audioLocked,
                                chatViewModel,
                                robotState,
                                videoViewFactory,
                                videoLocked,
                                focusManager,
                                gradientStyle,
                                onFocusChanged,
                                inputFocusedState,
                                focusRequester,
                                interactionSource,
                                inputState,
                                onSendText,
                                onMessageAction,
                                mainViewModel,
                                isFocused,
                                holdCallMicrophone,
                            )
                        }
                    }
                    // Notification toggle and media picker
                    Column(
                        verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        val robotActive = robotState.isWithRobot
                        // Follows the same icon, label and highlight rules as video, using
                        // isDisableNotification and notificationsLocked.
                        val notificationsEnabled = presentationState.isDisableNotification.value == 0
                        ChatPanelControl(
                            if (notificationsEnabled && !robotActive) {
                                Icons.Rounded.Notifications
                            } else {
                                Icons.Rounded.NotificationsOff
                            },
                            stringResource(
                                if (notificationsEnabled && !robotActive) {
                                    // As with the other toggles, the first two ids depend on the
                                    // lock and the third covers disabled or robot states.
                                    if (notificationsLocked) 2131952020 else 2131952021
                                } else {
                                    2131952019
                                }
                            ),
                            notificationsLocked && notificationsEnabled && !robotActive,
                            notificationsEnabled,
                            remember(robotState, onNotificationToggle, notificationsLocked) {
                                {
                                    // Reads the robot flag at click time instead of the value
                                    // captured above. With a robot present the click does nothing,
                                    // and only the requested state is passed on.
                                    if (!robotState.isWithRobot) {
                                        onNotificationToggle(!notificationsLocked)
                                    }
                                }
                            },
                        )
                        // Local to this composition. The dismiss handler and
                        // ChatAttachmentMenuContent, which receives the same state, are what close
                        // it.
                        val menuExpanded = remember { mutableStateOf(false) }
                        val menuItemColor = Color.White.copy(alpha = 0.8f)
                        val pickMedia: () -> Unit = {
                            mediaPickerState.value = conversationKey
                            imagePicker.launch("image/*")
                        }
                        // The menu is only offered when an upload for this conversation is pending
                        val hasPendingUpload = uploads.uploadProgress[conversationKey] != null &&
                            uploads.pendingUploads[conversationKey] != null
                        // Centers whichever of the spinner and the button is shown, and anchors
                        // the dropdown menu below.
                        Box(contentAlignment = Alignment.Center) {
                            // While an upload runs, a spinner in the same 45 dp footprint replaces
                            // the button, so the column keeps its size and no click can reach the
                            // picker or the menu.
                            if (chatViewModel.isUploadingMedia) {
                                Box(
                                    modifier = Modifier.size(scaledDimension(45.dp)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = Color.White,
                                        strokeWidth = 2.dp,
                                    )
                                }
                            } else {
                                // The highlight shows only while the menu is actually open. A
                                // click opens the menu when this conversation has both upload
                                // progress and a pending upload; otherwise it goes straight to the
                                // picker.
                                ChatPanelControl(
                                    Icons.Rounded.Photo,
                                    stringResource(2131953001),
                                    menuExpanded.value && hasPendingUpload,
                                    true,
                                    remember(hasPendingUpload, pickMedia) {
                                        {
                                            if (hasPendingUpload) {
                                                menuExpanded.value = true
                                            } else {
                                                pickMedia()
                                            }
                                        }
                                    },
                                )
                            }
                            // Both flags must hold. If the pending upload disappears while
                            // menuExpanded is still true, the menu hides without being dismissed,
                            // and it reopens only after another click with a pending upload.
                            FcDropdownMenu(
                                expanded = menuExpanded.value && hasPendingUpload,
                                onDismissRequest = remember { { menuExpanded.value = false } },
                                containerColor = ChatAppearance.menuSurface,
                            ) {
                                // Built here and then invoked with the menu's content scope as
                                // receiver. The 80% white is passed on as its packed color value
                                // converted to Long.
                                ChatAttachmentMenuContent(
                                    pickMedia,
                                    menuItemColor.value.toLong(),
                                    chatViewModel,
                                    conversationKey,
                                    menuExpanded,
                                    onUploadMedia,
                                )(this)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The composer: the local camera preview while video is on, otherwise the text field with its
 * label. Typing goes through ChatInputHandler; Enter outside an IME composition sends.
 */
@Composable
internal fun ChatCameraInputContent(
    showCamera: Boolean,
    audioEnabled: Boolean,
    chatViewModel: ChatViewModel,
    robotState: ChatRobotState,
    videoViewFactory: (Context) -> TextureView,
    videoEnabled: Boolean,
    focusManager: FocusManager,
    gradientStyle: ChatGradientStyle,
    onFocusChanged: (Boolean) -> Unit,
    inputFocusedState: MutableState<Boolean>,
    focusRequester: FocusRequester,
    interactionSource: MutableInteractionSource,
    inputState: MutableState<TextFieldValue>,
    onSendText: (String) -> Boolean,
    onMessageAction: (Message) -> Boolean,
    mainViewModel: MainViewModel,
    isFocused: State<Boolean>,
    holdCallMicrophone: (Boolean) -> Unit,
) {
    // The early return means none of the state remembered below exists while the camera is shown.
    // Returning to the field creates a new handler, label state and voice focus flag.
    if (showCamera) {
        ChatCameraPreviewContent(chatViewModel, videoEnabled, videoViewFactory)
        return
    }
    // Every edit to the field goes through this handler instead of being written straight into
    // inputState. It is rebuilt only when one of its four keys changes.
    val onValueChange = remember(inputState, chatViewModel, onSendText, onMessageAction) {
        ChatInputHandler(inputState, focusManager, chatViewModel, mainViewModel, onSendText, onMessageAction)
    }
    // The label stays while the field is neither focused nor holding text.
    val labelHidden = remember(inputState) { derivedStateOf { isFocused.value || inputState.value.text.isNotEmpty() } }
    // A take puts its transcript in the field and its audio in the voice draft (LifecycleSwitchFunction1 case 6), then
    // raises this flag so the field takes the focus.
    val focusFieldAfterVoice = remember { mutableStateOf(false) }
    // Restarts whenever the flag changes, handing the flag state and the field's FocusRequester to
    // requestFocusAfterVoice.
    LaunchedEffect(focusFieldAfterVoice.value) { requestFocusAfterVoice(focusFieldAfterVoice, focusRequester) }
    // Remembered per chatViewModel and inputState, so every voice take goes to the same instance
    // until either one changes.
    val onTake = remember(chatViewModel, inputState) { LifecycleSwitchFunction1(chatViewModel, 6, inputState, focusFieldAfterVoice) }
    // The record button takes weight(1f) of the column's height, which pushes the text field to
    // the bottom of the composer area.
    Column {
        // Hold to talk, above the field; while it records it holds the call's microphone.
        ChatVoiceRecordButton(
            OnDeviceSpeech.languages.orEmpty(),
            gradientStyle,
            chatViewModel,
            holdCallMicrophone,
            { take: VoiceTakeResult -> onTake(take) },
            Modifier.fillMaxWidth().weight(1f),
        )
        // The label is drawn first in the same start-aligned Box, so the field lies on top of it.
        Box(contentAlignment = Alignment.CenterStart) {
            ChatLabelRow(labelHidden)
            // The field is disabled whenever robotState.canSendMessages is false. It still shows
            // the current inputState value, but it takes no input and no focus.
            BasicTextField(
                value = inputState.value,
                onValueChange = { onValueChange(it) },
                enabled = robotState.canSendMessages,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White),
                cursorBrush = SolidColor(Color.White),
                interactionSource = interactionSource,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(FcSpacing.tight)
                    .focusRequester(focusRequester)
                    .onFocusChanged { focus ->
                        inputFocusedState.value = focus.isFocused
                        // inputFocusedState is updated first, so the callback already sees the new
                        // focus value in the shared state.
                        onFocusChanged(focus.isFocused)
                    }
                    .enterSubmitKeyHandler(inputState, chatViewModel, onSendText, onMessageAction, mainViewModel, focusManager),
            )
        }
    }
}
