/*
 * Renders the editable public-profile card as a column: a name field, an introduction field, a
 * scrolling set of link chips built from profile.sns, and an inline entry line for a new link. All
 * editable state is hoisted, so the caller owns the MutableStates and both focus requesters, and
 * this code only writes into them. Name and introduction edits stay in nameState and introState,
 * and only the link entry reaches MainViewModel, when the keyboard's Done action fires. The link
 * field follows a fixed cycle: tapping the hint sets editing to true, the field is composed and
 * focused, and then either Done or a keyboard dismissal sets editing back to false.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.UserProfileState
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.advance
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.DrawDashLine
import com.dalbenex.eltatec.utils.FcTextField
import com.dalbenex.eltatec.utils.clearFocusOnKeyboardDismiss
import com.dalbenex.eltatec.utils.clearFocusOnKeyboardDismissDefault
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle

/* 공개 정보 편집 카드: 이름, 소개, SNS 링크 입력 영역. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PublicInformationUpdateContent(
    requester: FocusRequester,
    nameState: MutableState<String>,
    introState: MutableState<String>,
    secondRequester: FocusRequester,
    profile: UserProfileState,
    viewModel: MainViewModel,
    editing: MutableState<Boolean>,
    editText: MutableState<TextFieldValue>
) {

    // Name TextField
    Column(modifier = Modifier.padding(FcSpacing.loose), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Remembered so the same source outlives recompositions; a new source on each pass would
        // lose the focus interactions that the color choice below reads.
        val nameTextInteraction = remember { MutableInteractionSource() }
        val nameTextFieldFocused = nameTextInteraction.collectIsFocusedAsState()
        FcTextField(value = nameState.value, onValueChange = { nameState.value = it },
            modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(requester)
                    .clearFocusOnKeyboardDismissDefault(),
            singleLine = true,
            textStyle = MaterialTheme.typography.headlineMedium.copy(
                color = when {
                    // The color check reads the focused state first, so the text is full strength
                    // while typing and half strength once the field is left with text in it, for
                    // example after typing a name and tapping elsewhere.
                    nameTextFieldFocused.value -> MaterialTheme.colorScheme.onSurface
                    nameState.value.isNotEmpty() -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                    else -> MaterialTheme.colorScheme.onSurface
                },
                fontWeight = FcFontWeight.semiBold,
                textAlign = TextAlign.Start
            ),
            containerColor = Color.Transparent,
            interactionSource = nameTextInteraction,
            content = {
                if (it.isEmpty()) {
                    // Placeholder shown only while the string passed to content is empty, so it
                    // disappears with the first typed character.
                    Text(
                        text = stringResource(id = R.string.openprofile_create_OP_name_inputbox),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        )

        // 구분선
        Spacer(modifier = Modifier.height(20.dp))
        // Dashed separators with 20dp gaps split the card into its name, introduction and links
        // sections.
        DrawDashLine(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
        Spacer(modifier = Modifier.height(20.dp))

        // Introduction TextField
        val introTextInteraction = remember { MutableInteractionSource() }
        val introTextFieldFocused = introTextInteraction.collectIsFocusedAsState()
        // The box keeps the introduction area between 100dp and 200dp tall; the field grows with
        // its lines up to that ceiling and then scrolls through verticalScroll instead of pushing
        // the link section down.
        Box(modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 100.dp, max = 200.dp)) {
            // This field is multi-line, unlike the name field, so the Enter key adds line breaks
            // rather than ending input.
            FcTextField(value = introState.value, onValueChange = { introState.value = it },
                modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .clearFocusOnKeyboardDismissDefault(),

                singleLine = false,
                textStyle = FcTextStyle.NORMAL.textStyle().copy(
                    color = when {
                        // Same focus-first color rule as the name field, applied to the
                        // introduction text.
                        introTextFieldFocused.value -> MaterialTheme.colorScheme.onSurface
                        introState.value.isNotEmpty() -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                        else -> MaterialTheme.colorScheme.onSurface
                    },
                    textAlign = TextAlign.Start
                ),
                containerColor = Color.Transparent,
                interactionSource = introTextInteraction,
                content = {
                    if (it.isEmpty()) {
                        Text(
                            text = stringResource(id = R.string.openprofile_create_OP_introduce_inputbox),
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                            style = FcTextStyle.NORMAL.textStyle(),
                        )
                    }
                }
            )

        }
        // 구분선
        Spacer(modifier = Modifier.height(20.dp))
        DrawDashLine(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
        Spacer(modifier = Modifier.height(20.dp))

        // SNS Link 부분
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 150.dp)
        ) {
            // Inside the box capped at 150dp, this scrolling column lets a long list of link chips
            // scroll in place; with no links the section collapses to zero height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {

                // FlowRow wraps chips onto new lines when a row is full, with gridSeam spacing
                // both between chips and between rows.
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam),
                    verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam),
                ) {
                    // One chip per entry, in list order; entries are not filtered or checked, so a
                    // duplicate link produces a duplicate chip.
                    profile.sns.forEach { sns ->
                        SnsIconButton(
                            snsType = sns.snsType,
                            url = sns.url,
                            modifier = Modifier,
                        )
                    }
                }

            }
        }
        // Everything below switches on editing: either a live text field or a tappable hint that
        // turns editing on.
        Spacer(modifier = Modifier.height(8.dp))
        /* 클릭해서 TextField 열고 포커스 획득 → 사용자가 즉시 editing 가능한 상태 진입. */
        val focused = remember { MutableInteractionSource() }

        // Because this branch leaves composition when editing is false, the field and its effect
        // are rebuilt each time editing becomes true again.
        if (editing.value) {
            // The dismiss callback and the Done action both rebuild editText from its text alone,
            // which drops selection and composition, and both set editing to false. Only Done
            // passes the text to updateOpenProfilePublicInformation, so a dismissed entry is kept
            // locally but is not sent.
            BasicTextField(
                value = editText.value,
                onValueChange = { editText.value = it },
                modifier = Modifier
                    .height(32.dp)
                    .focusTarget().focusRequester(secondRequester)
                    .clearFocusOnKeyboardDismiss(onKeyboardDismiss = {
                        editText.value = TextFieldValue(editText.value.text)
                        editing.value = false
                    }),
                textStyle = MaterialTheme.typography.bodyMedium.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FcFontWeight.default
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        viewModel.updateOpenProfilePublicInformation(editText.value.text)
                        editing.value = false
                        editText.value = TextFieldValue(editText.value.text)
                    }
                ),
                singleLine = true,
                interactionSource = focused,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.advance),
                decorationBox = { innerTextField ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weighted box gives the inner field all the row width that the
                        // placeholder does not use, so the cursor area never collapses to zero
                        // width.
                        Box(modifier = Modifier.weight(1f)) {
                            innerTextField()
                        }
                        // The placeholder sits after the field in the same row and shows only
                        // while the entered text is empty.
                        if (editText.value.text.isEmpty()) {
                            Text(
                                text = stringResource(R.string.openprofile_edit_sns_url),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                            )
                        }
                    }
                }
            )

            // Keyed on Unit, so the effect runs once per entry into this branch, after the field
            // with secondRequester has been composed; asking for focus earlier would find no
            // attached focus target. This effect opens the keyboard without a second tap.
            LaunchedEffect(Unit) {
                secondRequester.requestFocus()
            }
        }
        else {
            // 비활성 상태 - 심플한 텍스트로 표시
            Text(
                text = stringResource(id = R.string.openprofile_edit_sns_add_only),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f),
                modifier = Modifier
                    .height(32.dp)
                    .padding(top = 4.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { editing.value = true }
                    ),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FcFontWeight.medium)
        }
    }
}

/** One profile link: its SNS type in a pill; a tap opens [url]. */
@Composable
internal fun SnsIconButton(snsType: String, url: String, modifier: Modifier = Modifier) {
    // Read during composition because CompositionLocals can only be read there, and the click
    // lambda later uses the captured handler.
    val uriHandler = LocalUriHandler.current
    // Modifier order matters: the background and the clickable come before the padding, so both
    // the tinted pill and the tap area include the padding around the label.
    Box(
        modifier = modifier
            .background(FcColors.shadow.copy(alpha = 0.03f), pillShape)
            .clickable { uriHandler.openUri(url) }
            .padding(horizontal = FcSpacing.gridSeam * 2, vertical = FcSpacing.gridSeam),
        contentAlignment = Alignment.Center
    ) {
        // The raw snsType string is shown as the label; the url itself is never displayed.
        Text(snsType, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
