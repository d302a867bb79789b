/*
 * Shows one user's personal wiki and lets its owner edit it. PersonalWikiScreen reads the user's
 * sections and per-screen flags from MainViewModel, then hands layout to
 * PersonalWikiScreenBoxLambda. It keeps local state that several parts share: a held section
 * order, held paragraph segments and the paragraph edit in progress. Edits go through
 * WikiParagraphEditor, WikiRecordingSheet or WikiParagraphSheet, and then through
 * commitParagraphEdit and saveSegments. saveSegments sends the update and holds the new segments
 * locally until the server pushes the section back or refuses the write. WikiSectionBody lists a
 * section's paragraphs, plays recorded ones and, while editing, lets the user drag, reorder and
 * double-tap them to edit.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.os.Build
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.WikiSectionOrder
import com.dalbenex.eltatec.data.model.WikiSegment
import com.dalbenex.eltatec.data.model.WikiTitleProblem
import com.dalbenex.eltatec.data.model.displaySorted
import com.dalbenex.eltatec.data.model.websocket.UpdateUserEncyclopediaRequest
import com.dalbenex.eltatec.data.model.wikiSegmentsFit
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerItem
import com.dalbenex.eltatec.ui.component.common.voice.OnDeviceSpeech
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.isWideLayout
import com.dalbenex.eltatec.ui.component.main.screen.PersonalWikiScreenBoxLambda
import com.dalbenex.eltatec.ui.component.main.readableSideInset
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.createTopSquircleShape
import com.dalbenex.eltatec.utils.FcTextField
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader
import com.dalbenex.eltatec.utils.SlideToUnlockButton
import com.dalbenex.eltatec.utils.clearFocusOnKeyboardDismissDefault

/** The personal wiki of one user: its sections, the open section's paragraphs and their editors. */
@Composable
fun PersonalWikiScreen(userCode: String, mainViewModel: MainViewModel = viewModel()) {
    val context = LocalContext.current
    val user = mainViewModel.personalPageKey(userCode)
    // Sections are sorted for display before anything else reads them, so later lookups and the
    // emptiness test below see the same list the user sees.
    val sections = (user?.personalEncyclopedia ?: emptyList()).displaySorted()
    // Editing is possible only when the viewed user code matches the signed-in user's code; the
    // shared wikiEditing flag is ignored on other people's pages.
    val isOwn = userCode == mainViewModel.observableUser.userCode
    val page = mainViewModel.personalPages
    val isEditing = isOwn && page.wikiEditing
    // The open section is remembered per user code. If that id no longer appears among the
    // sections (for example after a deletion), openSection is null and no section shows as open.
    val openId = page.wikiOpenSections[userCode]
    val openSection = openId?.let { id -> sections.firstOrNull { it.id == id } }

    // A section order held locally until the sections arrive in that order.
    val pendingOrder = remember { mutableStateOf<List<Int>?>(null) }
    // Segments saved from this screen, shown until the server pushes the section again.
    val pendingSegments = remember { mutableStateOf<Pair<Int, List<WikiSegment>>?>(null) }
    // True while a paragraph is being dragged. The same state object is passed twice to the box
    // lambda below.
    val dragging = remember { mutableStateOf(false) }
    // Non-null while a paragraph editor sheet is open. It holds whether a paragraph is being added
    // or which index is being edited.
    val paragraphEdit = remember { mutableStateOf<WikiParagraphEdit?>(null) }
    // Window bounds of each section row, keyed by section id, filled in by the section list.
    val sectionRects = remember { mutableStateMapOf<Int, Rect>() }
    // The section title floated beside the numbers while a section is open.
    val revealedTitle = remember { mutableStateOf<WikiRevealedTitle?>(null) }
    // Window bounds of the section area.
    val cardRect = remember { mutableStateOf(Rect.Zero) }

    // The order the section list actually draws: the server's sections, laid out by the held order
    // while one is pending.
    val displayed = WikiSectionOrder.held(sections, pendingOrder.value)

    // Only the owner can record, so on-device speech languages are prepared only on the user's own
    // page.
    LaunchedEffect(isOwn) {
        if (isOwn) {
            OnDeviceSpeech.ensureLanguages(context)
        }
    }
    // Drop the held order once the sections show that order; leaving edit mode drops it as well.
    LaunchedEffect(sections.map { it.id }) {
        // Keyed on the id list, so this runs whenever the server's order changes. Example: held
        // [3,1,2] and the sections arrive as [3,1,2], so the hold is released; any other order
        // keeps it.
        if (sections.map { it.id } == pendingOrder.value) pendingOrder.value = null
    }
    LaunchedEffect(isEditing) {
        // Leaving edit mode discards an unconfirmed reorder, and the list falls back to the
        // server's order.
        if (!isEditing) {
            pendingOrder.value = null
        }
    }
    // Leaving a section's viewer (closed or switched) stops its reader voice.
    LaunchedEffect(openSection?.id) {
        // The bare "wiki:" string is the common start of every playback key this file builds.
        // Segments held for the previous section are dropped too, because they belong to a section
        // no longer shown.
        VoicePlayback.stopForKey("wiki:")
        pendingSegments.value = null
    }
    LaunchedEffect(openSection?.displaySegments) {
        // New segments for the open section mean the server has pushed it. The locally held copy
        // is no longer needed.
        pendingSegments.value = null
    }

    // A refused write drops everything held locally.
    LaunchedEffect(page.wikiWriteRefusals) {
        // Keyed on the refusal value, so each change clears both holds and the UI returns to what
        // the server last sent.
        pendingOrder.value = null
        pendingSegments.value = null
    }

    DisposableEffect(userCode) {
        // The lambda captures isOwn from when the effect started. Leaving the screen, or switching
        // to another user code, turns edit mode off only if the page was the user's own.
        onDispose { if (isOwn) page.wikiEditing = false }
    }

    // A request to add a paragraph to the open section opens its add sheet.
    LaunchedEffect(page.wikiAddParagraphTo) {
        // The request is consumed whether or not it applies. It opens the add sheet only on the
        // owner's page and only when its section is the open one; otherwise it is dropped.
        page.wikiAddParagraphTo?.let { sectionId ->
            if (isOwn && openSection != null && openSection.id == sectionId) {
                paragraphEdit.value = WikiParagraphEdit.Add(sectionId)
            }
        }
        // Clearing the request re-runs this effect with a null key, which does nothing, so the
        // same request is not handled twice.
        page.wikiAddParagraphTo = null
    }

    // Content starts below the gradient header and ends above the visible drawer, each with a
    // loose margin.
    ScreenWithGradientHeader(12.dp, header = {}) { headerHeight ->
        val topPadding = FcSpacing.loose + headerHeight
        val bottomPadding = FcSpacing.loose + drawerVisibleHeight()
        // An empty wiki shows example text only to viewers. In edit mode the empty list still
        // renders so the owner can create a first section.
        if (sections.isEmpty() && !isEditing) {
            val side = readableSideInset(FcSpacing.loose)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(start = side, top = topPadding, end = side, bottom = bottomPadding),
            ) {
                EmptyWikiPlaceholder()
            }
        } else {
            // The box records its window bounds so the section list can place things, such as the
            // revealed title, relative to the whole area.
            BoxWithConstraints(Modifier.fillMaxSize().onGloballyPositioned { cardRect.value = it.boundsInWindow() }) {
                // The contents box: the numbered section list (open, rename, reorder, create in
                // edit mode) beside the open section's paragraphs.
                PersonalWikiScreenBoxLambda(
                    !isWideLayout(), openSection, revealedTitle, dragging, topPadding, bottomPadding, displayed,
                    sectionRects, isEditing, page, user, mainViewModel, context, userCode,
                    sections, pendingOrder as MutableState<List<Int>>, dragging, isEditing, pendingSegments,
                    paragraphEdit, cardRect as MutableState<Rect?>,
                )(this)
            }
        }
    }

    // The editor sheet sits outside the scaffold, so it overlays whatever layout the wiki uses.
    val edit = paragraphEdit.value
    if (edit != null) {
        val section = sections.firstOrNull { it.id == edit.sectionId }
        // Paragraphs are edited against the held segments when they belong to this section, so a
        // second edit made before the server echoes back builds on the first. Example: pending (7,
        // [a,b]) while editing section 7 gives the source [a,b].
        val source = section?.let { pendingSegments.value?.takeIf { pair -> pair.first == it.id }?.second ?: it.displaySegments }
        val editingSegment = (edit as? WikiParagraphEdit.Edit)?.let { source?.getOrNull(it.index) }
        // An Edit whose index no longer exists (the section shrank, or it vanished) falls through
        // to the reset below instead of opening an editor on nothing.
        if (section != null && source != null && (edit !is WikiParagraphEdit.Edit || editingSegment != null)) {
            // The voice-capable editor is offered only on Android 13 or later and when on-device
            // speech reports it can be offered. It receives the current paragraph, if any, whether
            // this is an edit, a dismiss callback, an audio upload callback and the commit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && OnDeviceSpeech.canOffer) {
                WikiParagraphEditor(
                    listOfNotNull(editingSegment),
                    editingSegment != null,
                    { paragraphEdit.value = null },
                    { file -> mainViewModel.mainRepository.uploadAudio(file, true).data },
                ) { segments ->
                    commitParagraphEdit(edit, source, section, mainViewModel, pendingSegments, paragraphEdit, segments)
                        .also { saved ->
                            if (!saved) mainViewModel.showMessage(context.getString(R.string.wiki_edit_save_failed))
                        }
                }
            } else if (editingSegment != null && editingSegment.isAudio) {
                // Without the voice editor, a recorded paragraph still gets the per-sentence
                // correction sheet; its result replaces the paragraph as one segment.
                WikiRecordingSheet(editingSegment, onDismiss = { paragraphEdit.value = null }) { fixed ->
                    commitParagraphEdit(edit, source, section, mainViewModel, pendingSegments, paragraphEdit, listOf(fixed))
                }
            } else {
                // Typed paragraphs, and any addition without the voice editor, use the plain text
                // sheet. Each returned string becomes its own text-only segment.
                WikiParagraphSheet(
                    title = stringResource(if (editingSegment == null) R.string.wiki_edit_add_paragraph
                                           else R.string.wiki_edit_title_paragraph),
                    initial = editingSegment?.text ?: "",
                    onDismiss = { paragraphEdit.value = null },
                ) { lines ->
                    commitParagraphEdit(edit, source, section, mainViewModel, pendingSegments, paragraphEdit,
                        lines.map { WikiSegment(text = it) })
                }
            }
        } else {
            // The edit is cleared from an effect keyed on it rather than during composition, so
            // the state write happens after this frame.
            LaunchedEffect(edit) { paragraphEdit.value = null }
        }
    }
}

/** A welcome text with one of three example wikis, picked at random. */
@Composable
fun EmptyWikiPlaceholder() {
    // Each example pairs the shared greeting, support and closing headings with example-specific
    // paragraphs.
    val examples = listOf(
        WikiExample(
            stringResource(R.string.wiki_empty_e1_title),
            listOf(
                stringResource(R.string.wiki_empty_greeting_label) to stringResource(R.string.wiki_empty_e1_support),
                stringResource(R.string.wiki_empty_support_label) to stringResource(R.string.wiki_empty_e1_skeptical),
                stringResource(R.string.wiki_empty_closing_label) to stringResource(R.string.wiki_empty_e1_more),
            ),
        ),
        WikiExample(
            stringResource(R.string.wiki_empty_e2_title),
            listOf(
                stringResource(R.string.wiki_empty_greeting_label) to stringResource(R.string.wiki_empty_e2_friend),
                stringResource(R.string.wiki_empty_support_label) to stringResource(R.string.wiki_empty_e2_neighbor),
                stringResource(R.string.wiki_empty_closing_label) to stringResource(R.string.wiki_empty_e2_more),
            ),
        ),
        WikiExample(
            stringResource(R.string.wiki_empty_e3_title),
            listOf(
                stringResource(R.string.wiki_empty_greeting_label) to stringResource(R.string.wiki_empty_e3_fan),
                stringResource(R.string.wiki_empty_support_label) to stringResource(R.string.wiki_empty_e3_critic),
                stringResource(R.string.wiki_empty_closing_label) to stringResource(R.string.wiki_empty_e3_more),
            ),
        ),
    )
    // The list is rebuilt on every composition. Because remember is keyed on it, the random pick
    // is kept only while the new list compares equal to the old one.
    val example = remember(examples) { examples.random() }

    Column(
        verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
    ) {
        // The intro names the chosen example and is drawn at lower contrast than normal text, like
        // the rest of the placeholder.
        Text(
            text = stringResource(R.string.wiki_empty_message, example.name),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyLarge,
        )
        // Each example section draws as a heading, a thin divider and a paragraph, echoing how a
        // real section looks.
        for ((heading, paragraph) in example.sections) {
            Column(verticalArrangement = Arrangement.spacedBy(FcSpacing.extraLine)) {
                Text(
                    text = heading,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.headlineSmall,
                )
                HorizontalDivider(
                    thickness = 1.dp,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.12f),
                )
                Text(
                    text = paragraph,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/** The bottom sheet shared by both paragraph editors; saving needs the slider, never a tap. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WikiEditorSheet(
    title: String,
    onDismiss: () -> Unit,
    commitFailed: Boolean,
    onCommit: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Partial expansion is skipped, so the sheet opens straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = createTopSquircleShape(FcRadii.card, FcRadii.card),
        containerColor = FcColors.background,
        contentColor = FcColors.onBackground,
        dragHandle = null,
    ) {
        // The column takes 93% of the height and adds IME padding, so the slider stays above the
        // keyboard.
        Column(
            Modifier.fillMaxHeight(0.93f).fillMaxWidth().imePadding().padding(FcSpacing.pageMargin),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.extraLine),
        ) {
            // The card takes all height left after the error line and the slider, so editor
            // content grows to fill it.
            Surface(
                modifier = Modifier.fillMaxWidth().weight(1f).shadow(6.dp, createSquircleShape(FcRadii.card)),
                shape = createSquircleShape(FcRadii.card),
                color = FcColors.surface,
                tonalElevation = 0.dp,
            ) {
                Column(
                    Modifier.fillMaxSize().padding(FcSpacing.loose),
                    verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
                ) {
                    Text(title, color = FcColors.onSurface, style = MaterialTheme.typography.titleMedium)
                    content()
                }
            }
            // Shown after a save returns false, and kept until the caller clears the flag, which
            // happens on the next text change.
            if (commitFailed) {
                Text(
                    text = stringResource(R.string.wiki_edit_save_failed),
                    modifier = Modifier.padding(horizontal = FcSpacing.tight),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Box(Modifier.fillMaxWidth().padding(horizontal = FcSpacing.tight)) {
                // Saving needs a full slide. A stray tap on the sheet cannot commit an edit.
                SlideToUnlockButton(
                    text = stringResource(R.string.slide_to_save),
                    onUnlock = { onCommit() },
                )
            }
            // Extra space below the slider so it does not sit flush against the sheet's edge.
            Spacer(Modifier.height(FcSpacing.gridSeam))
        }
    }
}

/** Adding or editing a typed paragraph. */
@Composable
internal fun WikiParagraphSheet(
    title: String, initial: String, onDismiss: () -> Unit,
    onSave: (List<String>) -> Boolean,
) {
    // The initial text is read only on first composition. A later change to initial does not reset
    // what the user typed.
    val text = remember { mutableStateOf(initial) }
    val commitFailed = remember { mutableStateOf(false) }
    // The whole text goes back as a single-element list. A false result from onSave turns on the
    // error line.
    WikiEditorSheet(title, onDismiss, commitFailed.value, { commitFailed.value = !onSave(listOf(text.value)) }) {
        // Typing clears the error, so the message describes only the text that was last tried.
        FcTextField(
            value = text.value,
            onValueChange = {
                text.value = it
                commitFailed.value = false
            },
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .clearFocusOnKeyboardDismissDefault(),
            containerColor = Color.Transparent,
            singleLine = false,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = FcColors.onSurface),
            placeholder = { Text(stringResource(R.string.wiki_paragraph_placeholder)) },
        )
    }
}

/** Editing a recorded paragraph: one line per recorded sentence with its time tag, each correctable in place. */
@Composable
private fun WikiRecordingSheet(
    source: WikiSegment, onDismiss: () -> Unit, onCommit: (WikiSegment) -> Boolean,
) {
    // A recorded paragraph may have no sentence breakdown. The sheet then edits its text as a
    // single line.
    val sentences = source.sentences.orEmpty()
    val lines = remember {
        mutableStateListOf<String>().apply {
            // There is one editable line per sentence, so lines and sentences have the same length
            // for the sheet's whole life. The commit below indexes lines by sentence position and
            // relies on that.
            addAll(if (sentences.isEmpty()) listOf(source.text) else sentences.map { it.text.orEmpty() })
        }
    }
    val commitFailed = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val playLabel = stringResource(R.string.wiki_action_play)
    // Whatever the sheet played stops when it closes.
    DisposableEffect(Unit) {
        // Sentence playback keys here all start with "wiki:edit:", so closing the sheet stops
        // whatever it started.
        onDispose { VoicePlayback.stopForKey("wiki:edit:") }
    }
    WikiEditorSheet(
        stringResource(R.string.wiki_edit_title_paragraph), onDismiss, commitFailed.value,
        {
            val fixed = if (sentences.isEmpty()) {
                // The paragraph text is always rebuilt from the lines joined with single spaces.
                // Example: lines ["Hello", "there"] give "Hello there".
                source.copy(text = lines.joinToString(" "))
            } else {
                // Sentences keep their timing and other fields; only each one's text is replaced
                // by the matching line.
                source.copy(
                    text = lines.joinToString(" "),
                    sentences = sentences.mapIndexed { index, sentence -> sentence.copy(text = lines[index]) },
                )
            }
            // A false result from onCommit keeps the sheet open and shows the error line.
            commitFailed.value = !onCommit(fixed)
        },
    ) {
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.extraLine),
        ) {
            // Time tags appear only when there is a sentence breakdown; a single whole-text line
            // gets no tag.
            lines.forEachIndexed { index, line ->
                Row(Modifier.fillMaxWidth()) {
                    if (sentences.isNotEmpty()) {
                        // The key includes the audio URL and the sentence index, so each sentence
                        // is a separate track and only the tapped one highlights.
                        val key = "wiki:edit:" + source.audioUrl + ":" + index
                        // Read during composition, so the tag's full-contrast "playing" look
                        // follows the current track after each recomposition.
                        val isPlaying = VoicePlayback.current?.key == key
                        // Tap the time tag to hear that sentence.
                        Text(
                            MediaPlayerItem.formatDuration(sentences[index].start),
                            modifier = Modifier.width(44.dp).padding(top = 4.dp).clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = source.isAudio,
                                onClickLabel = playLabel,
                            ) {
                                // A tap on the playing sentence stops it. Otherwise playback
                                // starts from that sentence's start time in the paragraph's audio.
                                // Tags are disabled when the segment is not audio.
                                if (isPlaying) VoicePlayback.stopForKey(key)
                                else VoicePlayback.play(context, VoicePlayback.Track(key, source.audioUrl.orEmpty(), sentences[index].start))
                            },
                            color = FcColors.onSurface.copy(alpha = if (isPlaying) 1f else 0.5f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Each sentence's text is edited in place, and any edit clears an earlier save
                    // error.
                    FcTextField(
                        value = line,
                        onValueChange = {
                            lines[index] = it
                            commitFailed.value = false
                        },
                        modifier = Modifier.weight(1f).clearFocusOnKeyboardDismissDefault(),
                        containerColor = Color.Transparent,
                        singleLine = false,
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = FcColors.onSurface),
                    )
                }
            }
        }
    }
}

/** The paragraphs of the open section; while editing they can be reordered, edited and played. */
@Composable
internal fun WikiSectionBody(
    segments: List<WikiSegment>,
    isEditing: Boolean,
    onAdd: () -> Unit,
    onEdit: (Int) -> Unit,
    onDragging: (Boolean) -> Unit,
    onReorder: (List<WikiSegment>) -> Unit,
) {
    // Focus is cleared when a drag starts, so an open text field does not keep the keyboard up
    // during a reorder.
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val ink = MaterialTheme.colorScheme.onBackground
    // An empty section shows a tappable "add first paragraph" pill in edit mode, and a plain note
    // otherwise.
    if (segments.isEmpty()) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (isEditing) {
                Text(
                    text = stringResource(R.string.wiki_add_first_paragraph),
                    modifier = Modifier
                        .background(ink.copy(alpha = 0.08f), CircleShape)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            role = Role.Button,
                            onClick = onAdd,
                        )
                        .padding(horizontal = FcSpacing.loose, vertical = FcSpacing.tight),
                    color = ink,
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                Text(
                    text = stringResource(R.string.wiki_section_empty),
                    color = ink.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // The empty state returns early, so the labels and drag state below exist only when there
        // are paragraphs.
        return
    }

    // Labels are resolved here because the semantics and accessibility-action lambdas below are
    // not composable.
    val playLabel = stringResource(R.string.wiki_action_play)
    val stopLabel = stringResource(R.string.wiki_action_stop)
    val editLabel = stringResource(R.string.wiki_edit_title_paragraph)
    val moveUpLabel = stringResource(R.string.wiki_move_up)
    val moveDownLabel = stringResource(R.string.wiki_move_down)
    val reorderLabel = stringResource(R.string.wiki_reorder_handle)
    // One drag state is shared by every row, so the row modifiers and the handle agree on which
    // row is moving.
    val drag = remember { WikiRowDrag() }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(FcSpacing.tight)) {
        segments.forEachIndexed { index, segment ->
            val key = "wiki:${segment.audioUrl}"
            // The key matches the one used by togglePlayback and by the screen's "wiki:" stop.
            // Only audio segments can count as playing.
            val isPlaying = segment.isAudio && VoicePlayback.current?.key == key
            // The playing paragraph's icon pulses.
            val pulse = if (isPlaying) {
                // The transition exists only while this row plays. Its alpha swings from 1 to 0.35
                // and back for as long as playback lasts.
                val transition = rememberInfiniteTransition(label = "wikiAudioPulse")
                transition.animateFloat(
                    initialValue = 1f,
                    targetValue = 0.35f,
                    animationSpec = infiniteRepeatable(tween(FcMotion.scaleMillisToBpm(667.0)), RepeatMode.Reverse),
                    label = "wikiAudioPulseAlpha",
                ).value
            } else {
                1f
            }
            // Wrapped in rememberUpdatedState because the pointerInput blocks below are keyed only
            // on index and segment. Without it, a tap would use a stale isPlaying and start
            // playback again instead of stopping.
            val togglePlayback by rememberUpdatedState {
                if (segment.isAudio) {
                    if (isPlaying) VoicePlayback.stopForKey(key) else VoicePlayback.play(context, VoicePlayback.Track(key, segment.audioUrl.orEmpty()))
                }
            }
            // Double-tap editing reads the latest onEdit for the same reason: its gesture block
            // outlives recompositions.
            val currentOnEdit by rememberUpdatedState(onEdit)
            val rowModifier = if (isEditing) {
                // In edit mode the row joins the shared drag and gets accessibility actions to
                // edit, move up and move down. The onClick with a null action only sets the spoken
                // play or stop label.
                Modifier.wikiDragRow(drag, index, segments.size, FcSpacing.tight).semantics {
                    if (segment.isAudio) onClick(label = if (isPlaying) stopLabel else playLabel, action = null)
                    customActions = listOf(
                        CustomAccessibilityAction(editLabel) { onEdit(index); true },
                        CustomAccessibilityAction(moveUpLabel) { moveSegment(index, index - 1, segments, onReorder); true },
                        CustomAccessibilityAction(moveDownLabel) { moveSegment(index, index + 1, segments, onReorder); true },
                    )
                }
            } else if (segment.isAudio) {
                // Outside edit mode, a tap anywhere on an audio row toggles its playback.
                // Text-only rows get no click handling.
                Modifier
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        togglePlayback()
                    }
                    .semantics { onClick(label = if (isPlaying) stopLabel else playLabel, action = null) }
            } else {
                Modifier
            }
            Row(Modifier.fillMaxWidth().then(rowModifier)) {
                val handle = if (isEditing) {
                    // The handle doubles as a tap target for playback and as the drag grip.
                    // Starting a drag clears focus and reports dragging; dropping reports the end
                    // and moves the row.
                    Modifier.semantics { contentDescription = reorderLabel }
                        .pointerInput(index, segment) { detectTapGestures(onTap = { togglePlayback() }) }
                        .wikiDragHandle(
                            drag, index, segments.size,
                            {
                                focusManager.clearFocus()
                                onDragging(true)
                            },
                            { from, to ->
                                onDragging(false)
                                // A drop from a position onto itself, or outside the list, is
                                // ignored by moveSegment, so no reorder is sent.
                                moveSegment(from, to, segments, onReorder)
                            },
                        )
                } else {
                    Modifier
                }
                Box(Modifier.width(24.dp).then(handle)) {
                    if (segment.isAudio) {
                        // Audio paragraphs show a waveform icon whose alpha pulses while playing;
                        // text paragraphs show a bullet.
                        Icon(
                            Icons.Rounded.GraphicEq,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp).padding(top = 2.dp),
                            tint = ink.copy(alpha = pulse),
                        )
                    } else {
                        Text("\u2022", color = ink, style = MaterialTheme.typography.bodyLarge)
                    }
                }
                val textModifier = if (isEditing) {
                    // With both tap callbacks, detectTapGestures holds a single tap until the
                    // double-tap timeout has passed. Single-tap playback therefore starts slightly
                    // late in edit mode.
                    Modifier.pointerInput(index, segment) {
                        detectTapGestures(
                            onDoubleTap = { currentOnEdit(index) },
                            onTap = { togglePlayback() },
                        )
                    }
                } else {
                    Modifier
                }
                Text(
                    text = segment.text,
                    modifier = Modifier.weight(1f).then(textModifier),
                    color = ink,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/** Replaces (Edit) or appends (Add) paragraphs in a section and saves it; closes the editor on success. */
internal fun commitParagraphEdit(
    edit: WikiParagraphEdit,
    segments: List<WikiSegment>,
    section: UserEncyclopediaItem,
    model: MainViewModel,
    pendingSegments: MutableState<Pair<Int, List<WikiSegment>>?>,
    paragraphEdit: MutableState<WikiParagraphEdit?>,
    replacement: List<WikiSegment>,
): Boolean {
    // Edit replaces exactly one segment; Add inserts at the end, because its index defaults to the
    // segment count.
    val replacing = edit is WikiParagraphEdit.Edit
    val index = (edit as? WikiParagraphEdit.Edit)?.index ?: segments.size
    // Example: segments [a,b,c] with Edit(1) and replacement [x,y] give [a] + [x,y] + [c] =
    // [a,x,y,c]. Add gives [a,b,c] + [x,y], since drop(3) is empty.
    val saved = saveSegments(
        model, pendingSegments, section,
        segments.take(index) + replacement + segments.drop(index + if (replacing) 1 else 0),
    )
    // The editor closes only after a successful save; on failure the caller's sheet stays open to
    // show the error.
    if (saved) paragraphEdit.value = null
    return saved
}

/** Sends a section's segments if they fit, holding them locally until the server pushes them back. */
internal fun saveSegments(
    model: MainViewModel,
    pendingSegments: MutableState<Pair<Int, List<WikiSegment>>?>,
    section: UserEncyclopediaItem,
    segments: List<WikiSegment>,
): Boolean {
    // Segments that fail wikiSegmentsFit are not sent and leave the held segments unchanged; the
    // false result reaches the editor as a save failure.
    if (!wikiSegmentsFit(segments)) return false
    // The hold is set before sending, so the new paragraphs show at once. It stays until the
    // section's displaySegments change, the open section changes or a write is refused.
    pendingSegments.value = section.id to segments
    model.userService.updateUserEncyclopedia(UpdateUserEncyclopediaRequest(section.id, segments = segments))
    return true
}

/**
 * Sends a reordered copy only for a real move within bounds. Example: in a list of 3, moving 0 to
 * -1 or 2 to 3 does nothing.
 */
private fun moveSegment(from: Int, to: Int, segments: List<WikiSegment>, onReorder: (List<WikiSegment>) -> Unit) {
    if (from != to && to >= 0 && to < segments.size) {
        onReorder(WikiSectionOrder.moved(segments, from, to))
    }
}

/**
 * Turns a title validation result into a localized message shown through the view model.
 */
internal fun showWikiTitleProblem(model: MainViewModel, context: Context, problem: WikiTitleProblem) {
    // The when is used as an expression, so a new WikiTitleProblem case will not compile until it
    // is given a message here.
    val message = when (problem) {
        WikiTitleProblem.Empty -> R.string.wiki_title_empty
        WikiTitleProblem.TooLong -> R.string.wiki_title_too_long
        WikiTitleProblem.TooManySections -> R.string.wiki_title_too_many
        WikiTitleProblem.Duplicate -> R.string.wiki_title_duplicate
    }
    model.showMessage(context.getString(message))
}
