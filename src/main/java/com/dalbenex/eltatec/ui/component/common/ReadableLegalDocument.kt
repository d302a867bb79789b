/*
 * Renders a plain-text legal document as a scrollable, selectable column of styled paragraphs. The
 * text is split once per distinct value into trimmed, non-blank line blocks. Each block kind picks
 * its own size, spacing, weight and heading semantics. Within each block, web and email addresses
 * become tappable links, and listed privacy terms are bolded. Optional spacers above and below the
 * content let callers leave room for overlaying bars.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape

/**
 * Callers own the scroll position by passing scrollState. topContent and bottomExtraPadding add
 * spacers only when greater than zero. onPositioned receives the current text each time the outer
 * column is positioned, so it can fire repeatedly for the same document.
 */
@Composable
@JvmName("ReadableLegalDocument_3GLzNTs")
fun ReadableLegalDocument(
    text: String,
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    contentPadding: PaddingValues = PaddingValues(FcSpacing.tight),
    topContent: Dp = 0.dp,
    bottomExtraPadding: Dp = 0.dp,
    onPositioned: ((String) -> Unit)? = null
) {
    // Keyed on text, so splitting and classifying lines reruns only when the document changes, not
    // on every recomposition.
    val blocks = remember(text) {
        legalDocumentBlocks(text)
    }
    val baseFontSize = 16.sp
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current

    // A new text value discards every remember slot below this point, including the per-block link
    // and style caches. The caller's scrollState is created outside this key and is not reset.
    key(text) {
        // verticalScroll comes before padding, so contentPadding sits inside the scrolled content
        // and moves with it rather than staying fixed at the edges.
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(contentPadding)
                .onGloballyPositioned { onPositioned?.invoke(text) }
        ) {
            if (topContent > 0.dp) {
                Spacer(Modifier.height(topContent))
            }

            // One container wraps all blocks, so a single selection can run across paragraph
            // boundaries.
            SelectionContainer {
                Column {
                    blocks.forEach { block ->
                        val isImportant = block.kind == LegalBlockKind.Title || block.kind == LegalBlockKind.Heading
                        val isReminder = block.kind == LegalBlockKind.Notice
                        // context appears only as a cache key here. uriHandler is captured by the
                        // link listeners, so a change to it rebuilds the annotated string and the
                        // links never keep a stale handler.
                        val richText = remember(block.text, context, uriHandler) {
                            buildAnnotatedString {
                                append(block.text)

                                legalDocumentLinkPattern.findAll(block.text).forEach { match ->
                                    val raw = match.value.trimEnd('.', ',', ')')
                                    // Only text that contains '@' and does not start with "http"
                                    // is treated as an email and gets the mailto: scheme. An http
                                    // URL that contains '@' is opened unchanged.
                                    val target = if (raw.contains('@') && !raw.startsWith("http")) "mailto:$raw" else raw
                                    addLink(
                                        LinkAnnotation.Url(
                                            url = target,
                                            styles = TextLinkStyles(
                                                SpanStyle(
                                                    textDecoration = TextDecoration.Underline,
                                                    fontWeight = FontWeight.Medium
                                                )
                                            ),
                                            linkInteractionListener = { link ->
                                                (link as? LinkAnnotation.Url)?.let { uriHandler.openUri(it.url) }
                                            }
                                        ),
                                        start = match.range.first,
                                        end = match.range.first + raw.length
                                    )
                                }
                                // Emphasise privacy-sensitive terms wherever they occur
                                listOf(
                                    "精确位置",
                                    "位置信息",
                                    "手机号码",
                                    "设备识别码",
                                    "相机权限",
                                    "麦克风权限",
                                    "银行卡号",
                                    "支付密码",
                                    "precise location",
                                    "phone number",
                                    "bank card",
                                    "payment password"
                                ).forEach { keyword ->
                                    var start = block.text.indexOf(keyword, ignoreCase = true)
                                    // The search resumes at start plus the keyword length, so
                                    // overlapping repeats are not restyled. Matching ignores case,
                                    // so "Phone Number" is bolded as well.
                                    while (start >= 0) {
                                        addStyle(
                                            SpanStyle(fontWeight = FontWeight.SemiBold),
                                            start,
                                            start + keyword.length
                                        )
                                        start = block.text.indexOf(keyword, start + keyword.length, ignoreCase = true)
                                    }
                                }
                            }
                        }

                        // Titles and headings get 12dp bottom spacing and other blocks get 10dp.
                        // Only headings add 24dp above, which separates sections while a title
                        // stays flush with the top.
                        Text(
                            text = richText,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    top = when (block.kind) {
                                        LegalBlockKind.Title -> 0.dp
                                        LegalBlockKind.Heading -> 24.dp
                                        else -> 0.dp
                                    },
                                    bottom = if (isImportant) 12.dp else 10.dp
                                )
                                .then(
                                    if (isImportant) {
                                        // Titles and headings are exposed as accessibility
                                        // headings, so screen readers can jump between sections.
                                        Modifier.semantics { heading() }
                                    } else {
                                        Modifier
                                    }
                                )
                                .then(
                                    if (isReminder) {
                                        // The outer top and bottom padding is applied first, so
                                        // this background is drawn inside that spacing. The inner
                                        // 16dp padding then keeps the notice text off the rounded
                                        // edges.
                                        Modifier
                                            .background(
                                                color = MaterialTheme.colorScheme.surfaceVariant,
                                                shape = createSquircleShape(12.dp)
                                            )
                                            .padding(16.dp)
                                    } else {
                                        Modifier
                                    }
                                ),
                            color = MaterialTheme.colorScheme.onBackground,
                            style = MaterialTheme.typography.bodyLarge.copy(
                                fontSize = when (block.kind) {
                                    // With a 16sp base, a title is 26.4sp, a heading 18.4sp, and
                                    // all other blocks 16sp.
                                    LegalBlockKind.Title -> baseFontSize * 1.65f
                                    LegalBlockKind.Heading -> baseFontSize * 1.15f
                                    else -> baseFontSize
                                },
                                fontWeight = if (isImportant || isReminder) FontWeight.SemiBold else FontWeight.Normal,
                                lineHeight = when (block.kind) {
                                    // Line heights are a 32sp title, a 27.2sp heading, and a fixed
                                    // 26sp for body and notice text. Every kind therefore keeps a
                                    // line height above its font size.
                                    LegalBlockKind.Title -> baseFontSize * 2f
                                    LegalBlockKind.Heading -> baseFontSize * 1.7f
                                    else -> 26.sp
                                },
                                lineBreak = if (isImportant) LineBreak.Heading else LineBreak.Paragraph
                            )
                        )
                    }
                }
            }

            // This space is added after the last block inside the scrolled column, so the final
            // text can scroll clear of anything drawn over the bottom edge.
            if (bottomExtraPadding > 0.dp) {
                Spacer(Modifier.height(bottomExtraPadding))
            }
        }
    }
}

/** Web addresses and email addresses in a block; trailing punctuation is trimmed where linked. */
private val legalDocumentLinkPattern = Regex("""https?://[^\s，。；、]+|[\w.+-]+@[\w-]+(?:\.[\w-]+)+""")

/** The non-blank lines of [text], trimmed, each classified by its position and content. */
private fun legalDocumentBlocks(text: String): List<LegalDocumentBlock> =
    text.lines().map { it.trim() }.filter { it.isNotEmpty() }.mapIndexed(LegalBlockClassifier())
