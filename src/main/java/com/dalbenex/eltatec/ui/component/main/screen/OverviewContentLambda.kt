/*
 * Renders one user's relationship overview: a tree illustration above a column of stat rows, built
 * from the view model, user and UI state given to the constructor. invoke first derives the
 * farewell phase and tree parameters from the user and the model, then draws the tree, then the
 * stats. The stats column fades out while the phase is RELEASING. The manual-intimacy text field
 * writes each edit into valueState, and every focus change is handed to ScreenActionHandler2,
 * which gets the same scope, requester, focus flag, user, model and valueState.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.focus.FocusState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.getRelationshipFarewellPhase
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipFarewellPhase
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipTreeSpecies
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipTreeView
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.warmAccent
import com.dalbenex.eltatec.utils.clearFocusOnKeyboardDismissDefault
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import com.eltatec.ui.component.main.screen.DottedLine
import com.eltatec.ui.component.main.screen.LetteredStatRow
import com.eltatec.ui.component.main.screen.formatManualIntimacy
import com.eltatec.ui.component.main.screen.ledgerStyle
import com.eltatec.ui.component.main.screen.ScreenActionHandler2

/**
 * Keeps everything invoke needs as constructor values, so an instance can stand where a composable
 * lambda is expected. It holds no state of its own: the two MutableState values are read and
 * written in place, so the caller's holders see every edit.
 */
internal class OverviewContentLambda(
    private val model: MainViewModel,
    private val user: User,
    private val isCompact: Boolean,
    private val maxWidth: Dp,
    private val density: Density,
    private val date: LocalDate?,
    private val valueState: MutableState<String>,
    private val measurer: TextMeasurer,
    private val requester: BringIntoViewRequester,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val focusedState: MutableState<Boolean>,
) {
    /**
     * The suppression covers the cast of ScreenActionHandler2 to (FocusState) -> Unit in the text
     * field's onFocusChanged below.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // The same phase drives both the tree's farewell animation and the fade of the stats
        // column.
        val label = model.getRelationshipFarewellPhase(user.userCode)
        // A blank code (empty or only whitespace) falls back to the nickname.
        val specimenName = user.userCode.ifBlank { user.nickname }
        val relationshipIntimacy = user.totalIntimacy
        val species = RelationshipTreeSpecies.fromServerValue(user.treeSpecies)
        // A missing lean is treated as 0.0.
        val lean = user.treeLean ?: 0.0
        // Any sign other than 1 (for example 0 or -1) gives true, and only 1 gives false.
        val leanTowardsFront = model.frontLayerContentSign != 1
        RelationshipTreeView(
            identity = specimenName,
            progressPoints = relationshipIntimacy,
            species = species,
            shelterFactor = lean,
            isCompositionStillLive = leanTowardsFront,
            farewellPhase = label,
            onFarewellCaptured = RelationshipOverviewContinue(model),
            modifier = if (isCompact) {
                // In compact layout the tree is a square whose side is the available maxWidth.
                Modifier.size(maxWidth)
            } else {
                // Otherwise it spans the full width, and the 1:1 aspect ratio makes its height
                // equal that width.
                Modifier.fillMaxWidth().aspectRatio(1f)
            },
        )

        // The extra gap under the tree is added only in the wide layout.
        if (!isCompact) {
            Spacer(modifier = Modifier.height(FcSpacing.loose))
        }

        // Animates toward 0 while RELEASING and back toward 1 for any other phase. It is applied
        // through graphicsLayer, so the rows keep their layout space while invisible.
        val farewellAlpha by animateFloatAsState(
            targetValue = if (label == RelationshipFarewellPhase.RELEASING) 0f else 1f,
            animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
            label = "relationshipStatsFarewell",
        )

        // In compact layout the stats are capped at maxWidth so they line up with the tree above.
        Column(
            modifier = (if (isCompact) Modifier.widthIn(max = maxWidth) else Modifier.fillMaxWidth())
                .graphicsLayer { alpha = farewellAlpha },
            verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam * 2),
                horizontalAlignment = Alignment.Start,
            ) {
                // This right-aligned accent style is used both to measure the field width and to
                // draw the field text. Both uses need the same style, or the measured width will
                // not match the drawn text.
                val ledgerValueStyle = ledgerStyle().copy(
                    color = MaterialTheme.colorScheme.warmAccent,
                    textAlign = TextAlign.End,
                )
                // The input is as wide as its text (or "0" when empty) plus a small margin.
                val measureWidth = with(density) {
                    // The measurement is keyed on the text and the style, so it reruns only when
                    // either changes.
                    remember(valueState.value, ledgerValueStyle) {
                        val displayText = valueState.value.ifEmpty { "0" }
                        measurer.measure(displayText, ledgerValueStyle)
                    }.size.width.toDp()
                } + 2.dp
                LetteredStatRow(
                    value = stringResource(R.string.user_action_text_relationship_auto),
                    suffix = formatManualIntimacy(user.autoIntimacy),
                )
                Box(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // The label uses the plain ledger style, not the accent style used for the
                        // value.
                        val ledgerStyle = ledgerStyle()
                        Text(
                            text = stringResource(R.string.relationship_manual_intimacy_label),
                            color = MaterialTheme.colorScheme.onBackground,
                            style = ledgerStyle,
                        )
                        // With weight 1f, the dotted leader takes all the width left between the
                        // label and the field.
                        DottedLine(
                            modifier = Modifier
                                .weight(1f)
                                .padding(vertical = FcSpacing.gridSeam, horizontal = FcSpacing.gridSeam),
                        )
                        // onValueChange stores the raw input unfiltered, so valueState can hold
                        // any text. The decimal keyboard only shapes which keys are offered.
                        // Pressing Done clears focus, and that focus change reaches the handler
                        // passed to onFocusChanged.
                        BasicTextField(
                            value = valueState.value,
                            onValueChange = { input ->
                                valueState.value = input
                            },
                            modifier = Modifier
                                .width(measureWidth)
                                .bringIntoViewRequester(requester)
                                .clearFocusOnKeyboardDismissDefault()
                                .onFocusChanged(
                                    ScreenActionHandler2(scope, requester, focusedState, user, model, valueState) as (FocusState) -> Unit
                                ),
                            textStyle = ledgerValueStyle,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Decimal,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(onDone = {
                                focusManager.clearFocus()
                            }),
                            singleLine = true,
                            cursorBrush = SolidColor(MaterialTheme.colorScheme.warmAccent),
                        )
                    }
                }

                // Shows the same totalIntimacy value that feeds the tree's progressPoints.
                LetteredStatRow(
                    value = stringResource(R.string.relationship_intimacy),
                    suffix = formatManualIntimacy(user.totalIntimacy),
                )
                // The "since" row appears only when a date was supplied. It is formatted as a
                // MEDIUM localized date in the device's default locale at composition time.
                date?.let {
                    LetteredStatRow(
                        value = stringResource(R.string.relationship_since_label),
                        suffix = it.format(
                            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                                .withLocale(Locale.getDefault())
                        ),
                    )
                }
            }
        }
    }
}
