/*
 * Renders a bottom-sheet editor where the user types text, picks one of four size keys that
 * restyle it, copies it to the clipboard or sends it. The typed value and the chosen key live in
 * two remembered states inside the sheet. Each change to the text is also passed to the view model
 * through a MainViewModelCallback, so the draft there follows the field as the user types. On
 * send, both state objects, the scope and onDismiss go to ComposerSendAction, which reads and
 * resets them. The focus requester is created once and attached to the field, so a focus request
 * made on entry lands in the input.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.utils.FcText
import com.dalbenex.eltatec.utils.clearFocusOnKeyboardDismissDefault
import com.dalbenex.eltatec.utils.getTextStyle
import com.dalbenex.eltatec.utils.toFontWeight
import kotlinx.coroutines.CoroutineScope
import com.eltatec.ui.component.main.screen.MainViewModelCallback

/**
 * Lays the sheet out as a Column with a scrolling input area, a 20 dp gap, a toolbar row and a
 * bottom spacer of bottomSheetHeight. The scope and onDismiss are not used here directly; they are
 * only passed on to the send action.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
@JvmName("TextCreationSheet_942rkJo")
fun TextCreationSheet(
    scope: CoroutineScope,
    focusManager: FocusManager,
    bottomSheetHeight: Dp,
    shouldFocusTextField: Boolean,
    onDismiss: () -> Unit
) {
    // The Android context is used by the copy button to reach the clipboard service, by the size
    // taps to show a Toast, and by the send action.
    val context = LocalContext.current
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so this sheet
    // shares state with other composables under the same owner. Nothing is created here that
    // outlives that owner.
    val mainViewModel: MainViewModel = viewModel()

    // One requester is kept across compositions
    val textFieldFocusRequester = remember { FocusRequester() }

    // Request keyboard focus when the sheet asks for it
    if (shouldFocusTextField) {
        // LaunchedEffect runs once when shouldFocusTextField becomes true, so later
        // recompositions, such as after each keystroke or size change, do not request it again.
        // The requester is the one attached to the field.
        LaunchedEffect(Unit) {
            // This runs in the effect's coroutine after the first composition where the flag is
            // true. By then the field below has been composed with this requester attached.
            textFieldFocusRequester.requestFocus()
        }
    }

    // Define text sizes
    val textSizes = listOf(
        "S" to "small",
        "M" to "",
        "L" to "bold",
        "XL" to "large"
    )

    // Because of fillMaxSize, the fixed-height children (gap, toolbar, bottom spacer) are measured
    // first. The weighted input column then takes whatever height is left.
    Column(
        modifier = Modifier
            .background(FcColors.surface)
            .padding(FcSpacing.tight)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The value holds text, selection and composition together, so cursor moves survive
        // recomposition. Plain remember keeps it only while the sheet stays composed, so closing
        // the sheet drops the text unless the send action has already taken it.
        val bottomSheetEdittext = remember { mutableStateOf(TextFieldValue()) }
        val interactionSource = remember { MutableInteractionSource() }

        // Create the text creation state
        val sizeKeyState = remember { mutableStateOf("") }
        // The delegate and sizeKeyState are the same state object. A size tap written through
        // textCreationState is therefore what the send action later sees through sizeKeyState. The
        // initial value "" matches the "M" entry of textSizes, so M starts selected.
        var textCreationState by sizeKeyState
        // Each edit becomes the composer's draft text (MainViewModelCallback kind 5: updateSquareText).
        val updateDraftText = remember(mainViewModel) { MainViewModelCallback(mainViewModel, 5) }

        // Remembered so the scroll offset of long text survives recomposition while the user
        // types.
        val edittextScrollState = rememberScrollState()

        // Scrollable text input
        Column(
            modifier = Modifier
                .weight(1f, true)
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = FcSpacing.tight)
                .verticalScroll(edittextScrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The style is rebuilt from the current size key on every recomposition. The colour
            // and font family are fixed, so only the size key changes how the text looks. For
            // example, tapping "L" sets the key to "bold", and both getTextStyle and toFontWeight
            // are then fed "bold".
            val textStyle = getTextStyle(textCreationState).copy(
                color = FcColors.contentText,
                fontWeight = toFontWeight(textCreationState),
                fontFamily = FontFamily.SansSerif
            )

            // Only a change in the text string is passed to updateDraftText. Moving the cursor
            // inside "hi" gives a new value with the same text, so the callback is skipped, yet
            // the new value is still stored so the cursor stays where the user put it. The
            // placeholder is shown by the decoration box while the text is empty. It uses the same
            // size key, so the hint is previewed in the chosen size.
            BasicTextField(
                value = bottomSheetEdittext.value,
                onValueChange = {
                    if (it.text != bottomSheetEdittext.value.text) updateDraftText(it.text)
                    bottomSheetEdittext.value = it
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusTarget()
                    .padding(horizontal = FcSpacing.tight, vertical = 0.dp)
                    .focusRequester(textFieldFocusRequester)
                    .clearFocusOnKeyboardDismissDefault(),
                textStyle = textStyle,
                interactionSource = interactionSource,
                cursorBrush = SolidColor(FcColors.warmAccent),
                decorationBox = @Composable { innerTextField ->
                    TextFieldDefaults.TextFieldDecorationBox(
                        value = bottomSheetEdittext.value.text,
                        innerTextField = innerTextField,
                        enabled = true,
                        singleLine = true,
                        visualTransformation = VisualTransformation.None,
                        interactionSource = interactionSource,
                        placeholder = {
                            FcText(
                                text = stringResource(R.string.bottom_sheet_hint),
                                color = FcColors.contentText.copy(alpha = 0.25f),
                                fontWeight = toFontWeight(textCreationState),
                                fontFamily = FontFamily.SansSerif,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3,
                                style = getTextStyle(textCreationState)
                            )
                        },
                        colors = TextFieldDefaults.textFieldColors(backgroundColor = Color.Transparent),
                        contentPadding = PaddingValues(horizontal = 10.dp)
                    )
                }
            )
        }

        // The fixed gap keeps the toolbar apart from the input area even when the input is empty.
        Spacer(
            modifier = Modifier
                .height(20.dp)
        )

        // Toolbar with text size controls
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = FcSpacing.tight),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Copies the current text
            Surface(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = bottomSheetEdittext.value.text.isNotEmpty(),
                        onClick = {
                            val clipboard =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText("text", bottomSheetEdittext.value.text)
                            )
                        }
                    ),
                shape = CircleShape,
                color = FcColors.onSurface,
            ) {
                // The copy button is enabled only for non-empty text. Its click puts the current
                // string on the primary clip with the label "text" and leaves the field unchanged.
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = "Check",
                    modifier = Modifier
                        .padding(3.dp),
                    tint = FcColors.surface
                )
            }

            // animateContentSize animates this row's width with the shared spring spec. Moving the
            // 20 dp padding from one size label to another changes the width, and this makes that
            // change glide instead of jumping.
            Row(
                modifier = Modifier
                    .let {
                        it.animateContentSize(
                            animationSpec = FcMotion.springSpecWithDefaults()
                        )
                    },
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // S, M, L, XL text size options
                textSizes.forEach { (size, font) ->
                    val isSelected = textCreationState == font
                    // IntrinsicSize.Min makes the box as tall as the label's minimum intrinsic
                    // height. The fillMaxHeight bars below then match the text height instead of
                    // stretching to the whole toolbar.
                    Box(
                        modifier = Modifier
                            .height(IntrinsicSize.Min)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // Tapping any label, even the one already selected, writes its key
                                // and shows the Toast. Writing the same key again changes nothing
                                // on screen, but the Toast still appears.
                                textCreationState = font
                                Toast.makeText(
                                    context,
                                    "Text style updated",
                                    Toast.LENGTH_SHORT
                                ).show()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Only the selected label gets 20 dp of side padding and the accent
                        // colour. The others are drawn at 25% alpha with no padding, so the
                        // selection looks wider.
                        Text(
                            text = size,
                            modifier = Modifier
                                .padding(
                                    horizontal = if (isSelected) 20.dp else 0.dp
                                ),
                            color = if (isSelected) FcColors.accent
                            else FcColors.onSurface.copy(alpha = 0.25f),
                            style = MaterialTheme.typography.bodyLarge.copy(
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.SansSerif,
                                letterSpacing = 0.sp,
                                lineHeight = 22.sp,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )

                        // Two 2 dp rounded bars are drawn, one at each side of the padded label,
                        // framing the selected size. They are aligned inside the Box, so they sit
                        // at its start and end edges.
                        if (isSelected) {
                            for (alignment in listOf(
                                Alignment.CenterStart,
                                Alignment.CenterEnd
                            )) {
                                Box(
                                    modifier = Modifier
                                        .align(alignment)
                                        .width(2.dp)
                                        .fillMaxHeight()
                                        .background(FcColors.accent, CircleShape)
                                )
                            }
                        }
                    }
                }
            }

            // Send button
            Surface(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = bottomSheetEdittext.value.text.isNotEmpty()
                                && !mainViewModel.contentUpload.isUploading
                                && !mainViewModel.composerSession.isSquareComposerUpdating(),
                        // The text, led by its size key, becomes the composer's draft; the field
                        // is cleared and the sheet closes. Send is enabled only when the text is
                        // non-empty and neither the upload nor a composer update is in progress.
                        // Those checks are read when the sheet composes.
                        onClick = ComposerSendAction(context, mainViewModel, scope,
                            bottomSheetEdittext as MutableState<Any?>, sizeKeyState as MutableState<Any?>, onDismiss)
                    ),
                shape = CircleShape,
                color = FcColors.onSurface,
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowUpward,
                    contentDescription = "Arrow Up",
                    modifier = Modifier
                        .padding(FcSpacing.tight),
                    tint = FcColors.surface
                )
            }
        }

        // Reserves bottomSheetHeight beneath the toolbar. Because the input column is weighted, a
        // larger value shrinks the input area rather than pushing the toolbar off the sheet.
        Spacer(modifier = Modifier.height(bottomSheetHeight))
    }
}
