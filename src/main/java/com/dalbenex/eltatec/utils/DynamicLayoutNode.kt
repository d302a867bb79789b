/*
 * Turns a DynamicLayout element's content description, a tagged text such as "<text>…" or
 * "<link>…", into a typed DynamicLayoutNode for rendering. createLayoutNode dispatches on the
 * leading tag and hands the detailed parsing to helpers for text, voice, video, size, color and
 * URL. Within createLayoutNode only photo groups and voice nodes read child elements, while
 * findFirstColor and collectVoiceNodes walk the whole tree. Parsing keeps no state between calls,
 * but the time formatters read the current date, the default locale, the system zone and the
 * Android 24-hour setting on each call. Missing attributes mostly fall back to empty strings, 1×1
 * sizes or null, while link and video parsing throw when no URL can be normalized.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.DynamicLayout
import java.net.IDN
import java.net.URI
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Parsed form of one layout element. Container kinds are bare markers, so their children stay in
 * the DynamicLayout tree and must be read from there.
 */
@Immutable
sealed interface DynamicLayoutNode {
    /**
     * Colors come from hex tokens, so an empty list means none were given. textEffect is set only
     * to a name found in expressiveEffectNames and is otherwise null.
     */
    @Immutable
    data class Text(
        val weight: String,
        val content: String,
        val alignment: String,
        val colors: List<Color>,
        val textEffect: String?
    ) : DynamicLayoutNode

    /**
     * Produced for any "<space>" description that matches none of the fixed spacing phrases.
     */
    @StabilityInferred(parameters = 1)
    data object FlexibleSpace : DynamicLayoutNode

    /**
     * createLayoutNode fills exactly one of width or height and leaves the other axis null.
     */
    @Immutable
    data class FixedSpace(val width: Dp? = null, val height: Dp? = null) : DynamicLayoutNode

    @Immutable
    data class ColorsBackground(val colors: List<Color>) : DynamicLayoutNode

    /**
     * Size and corner flag come from the first child's description, with a 1×1 default when that
     * child has no valid size.
     */
    @Immutable
    data class PhotoGroup(val width: Float, val height: Float, val hasCorner: Boolean) : DynamicLayoutNode

    /**
     * Not a node itself. createLayoutNode keeps only members whose sequence and squareId are both
     * positive.
     */
    @Immutable
    data class SeriesMember(
        val sequence: Int,
        val squareId: Int
    )

    /**
     * textContent holds the channel name, or the nickname when the channel name is empty.
     * quoteName holds the quote channel name, or the quote nickname when that name is blank.
     */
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
         * True for recommendations and quotes, and also whenever a channel name tag was found.
         */
        val opensNavigationMenu: Boolean
            get() = recommending || channelName != null
    }

    /**
     * width and height are 1 when the description has no valid size, and hasDeclaredSize tells a
     * real 1×1 apart from that fallback.
     */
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

    /**
     * looping is true for "<video>" descriptions and false for "<link>" URLs that end in a video
     * extension.
     */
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

    /**
     * Built only when at least one sentence parses; otherwise parseVoiceNode returns Unsupported.
     */
    @Immutable
    data class Voice(
        val audioUrl: String,
        val duration: Double,
        val colors: List<Color>,
        val sentences: List<VoiceSentence>
    ) : DynamicLayoutNode

    @StabilityInferred(parameters = 1)
    data object Placeholder : DynamicLayoutNode

    /**
     * Fallback for unknown tags, and for voice elements without a usable sentence.
     */
    @StabilityInferred(parameters = 1)
    data object Unsupported : DynamicLayoutNode

    /**
     * Matched by prefix, so any text after the layout phrase is ignored; the same holds for the
     * other stack kinds and GridPin.
     */
    @StabilityInferred(parameters = 1)
    data object HorizontalStack : DynamicLayoutNode

    @StabilityInferred(parameters = 1)
    data object UpToDownStack : DynamicLayoutNode

    @StabilityInferred(parameters = 1)
    data object BackToFrontStack : DynamicLayoutNode

    @StabilityInferred(parameters = 1)
    data object GridPin : DynamicLayoutNode

    /**
     * Only an exact "<divider>" description produces this.
     */
    @StabilityInferred(parameters = 1)
    data object Divider : DynamicLayoutNode
}

/**
 * Searches depth-first in pre-order: the element's own first Text or Voice color wins before any
 * child is searched, and ColorsBackground and all other kinds are ignored. runCatching swallows
 * parse failures, such as a link without a usable URL, so such elements just contribute no color.
 * Returns null when no element in the subtree has one.
 */
internal fun findFirstColor(layout: DynamicLayout): Color? {
    val node = runCatching { createLayoutNode(layout) }.getOrNull()
    when (node) {
        is DynamicLayoutNode.Text -> {
            node.colors.firstOrNull()?.let { return it }
        }

        is DynamicLayoutNode.Voice -> {
            node.colors.firstOrNull()?.let { return it }
        }

        else -> Unit
    }
    // Children are searched in order, and the first non-null hit ends the whole search through the
    // non-local return.
    layout.childElements.forEach { child ->
        findFirstColor(child)?.let { return it }
    }
    return null
}

/**
 * Expects bare hex digits without a leading '#'. toLong throws NumberFormatException on anything
 * else, which is why parseHexColors filters its tokens first. Four-digit input expands to eight
 * digits and is therefore read as RRGGBBAA.
 */
fun parseHexColor(hex: String): Color {
    // Short forms repeat every digit once
    val normalizedHex = when (hex.length) {
        3, 4 -> "${hex.map { "$it$it" }.joinToString("")}"

        else -> hex
    }
    // Example "11223344": the low byte 0x44 moves to the top and the rest shifts down, giving
    // 0x44112233.
    val value = normalizedHex.toLong(16)
    // RRGGBBAA becomes AARRGGBB; six digits get full opacity
    val argb = if (normalizedHex.length == 8) {
        ((value and 0xFF) shl 24) or (value shr 8)
    } else {
        // Example "f0a" expands to "ff00aa" and becomes 0xFFFF00AA. Odd lengths such as 5 or 7
        // also land here and are forced to full opacity.
        value or 0xFF000000
    }
    return Color(argb)
}

/**
 * Percent-encodes the UTF-8 bytes of value with uppercase hex escapes, leaving ASCII letters,
 * digits and allowedExtraChars as they are. Example with allowedExtraChars ":": "user:pa ss" gives
 * "user:pa%20ss", and "é" (bytes C3 A9) gives "%C3%A9".
 */
private fun percentEncodeUrlPart(value: String, allowedExtraChars: String): String {
    val result = StringBuilder()
    val bytes = value.toByteArray(Charsets.UTF_8)
    var index = 0
    while (index < bytes.size) {
        // Masking turns the negative Byte values of multi-byte UTF-8 sequences into 128..255,
        // which keeps the nibble lookups below in range.
        val unsignedByte = bytes[index].toInt() and 0xFF
        // Each byte is treated as one char, so bytes above 127 never match the ASCII letter and
        // digit ranges.
        val character = unsignedByte.toChar()
        // Existing percent escapes are kept as they are
        if (
            character == '%' &&
            index + 2 < bytes.size &&
            Character.digit(bytes[index + 1].toInt().toChar(), 16) >= 0 &&
            Character.digit(bytes[index + 2].toInt().toChar(), 16) >= 0
        ) {
            result.append('%')
            result.append(bytes[index + 1].toInt().toChar())
            result.append(bytes[index + 2].toInt().toChar())
            // The escape is copied unchanged, so input that is already encoded is not encoded a
            // second time as %25XX.
            index += 3
            continue
        }
        val safe = character in 'a'..'z' ||
            character in 'A'..'Z' ||
            character in '0'..'9' ||
            character in "" ||
            character in allowedExtraChars
        if (safe) {
            result.append(character)
        } else {
            result.append('%')
            result.append("0123456789ABCDEF"[unsignedByte ushr 4])
            result.append("0123456789ABCDEF"[unsignedByte and 0x0F])
        }
        index++
    }
    return result.toString()
}

// Extracts the first URL from the text, converts a non-ASCII host to ASCII and percent-encodes the other parts
private fun normalizeUrl(raw: String): String? {
    // The earliest of the three scheme prefixes anywhere in raw marks where the URL starts, so tag
    // text before it is dropped. When none is present the result is null.
    val schemeStart = listOf("https://", "http://", "file://").map(raw::indexOf)
        .filter { it >= 0 }
        .minOrNull() ?: return null
    val withoutControls = raw.substring(schemeStart).trim()
    val schemeSeparator = withoutControls.indexOf("://")
    val authorityStart = schemeSeparator + 3
    val queryStart = withoutControls.indexOfAny(charArrayOf(), startIndex = authorityStart)
        .let { if (it < 0) withoutControls.length else it }
    val authorityAndPath = withoutControls.substring(authorityStart, queryStart)
    // lastIndexOf keeps any earlier '@' inside the user info, and the host starts after the final
    // '@'. With no '@', the -1 makes the host start at index 0.
    val userInfoEnd = authorityAndPath.lastIndexOf('@')
    val hostAndPort = authorityAndPath.substring(userInfoEnd + 1)
    // A bracketed IPv6 literal keeps its colons, so the whole remainder counts as host. Otherwise
    // the port after ':' is split off and re-appended unchanged after the host.
    val host = if (hostAndPort.startsWith('[')) {
        hostAndPort
    } else {
        hostAndPort.substringBefore(':')
    }
    // Only non-ASCII hosts go through IDN; for example, "bücher.example" becomes
    // "xn--bcher-kva.example". A conversion failure rejects the whole URL.
    val asciiHost = if (host.any { it.code > 127 }) {
        runCatching { IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES) }.getOrNull() ?: return null
    } else {
        host
    }
    val normalized = buildString {
        append(withoutControls.substring(0, authorityStart))
        if (userInfoEnd >= 0) {
            // User info is encoded with ':' kept, so user:password pairs survive.
            append(percentEncodeUrlPart(authorityAndPath.substring(0, userInfoEnd), ":"))
            append('@')
        }
        append(asciiHost)
        append(hostAndPort.substring(host.length))
        val pathAndQuery = withoutControls.substring(queryStart)
        val path = pathAndQuery.substringBefore('#')
        // The path keeps ':', '@' and '/' unescaped, while the query and fragment are encoded with
        // no extra allowed characters.
        append(percentEncodeUrlPart(path.substringBefore('?'), ":@/"))
        if (path.contains('?')) {
            append('?')
            append(percentEncodeUrlPart(path.substringAfter('?'), ""))
        }
        if (pathAndQuery.contains('#')) {
            append('#')
            append(percentEncodeUrlPart(pathAndQuery.substringAfter('#'), ""))
        }
    }
    // The rebuilt string must parse as a java.net.URI, and any non-file URL must have a host,
    // otherwise the result is null. The value returned is the rebuilt string, not the URI's own
    // rendering.
    val uri = runCatching { URI(normalized) }.getOrNull() ?: return null
    if (uri.scheme != "file" && uri.host.isNullOrBlank()) return null
    return normalized
}

/**
 * Keeps only tokens of 3, 4, 6 or 8 hex digits in either case. A '#'-prefixed token is therefore
 * dropped, and parseHexColor never receives input it would reject.
 */
private fun String.extractHexTokens(): List<String> {
    return trim().split(Regex(""))
        .filter { it.length in listOf(3, 4, 6, 8) && it.all { character -> character.lowercaseChar() in "0123456789abcdef" } }
}

/**
 * Invalid tokens are skipped rather than causing a failure, so the list can be empty.
 */
private fun String.parseHexColors(): List<Color> {
    return extractHexTokens().map(::parseHexColor)
}

/**
 * Classifies the element by the leading tag of its description. Branch order matters because
 * several tests share prefixes: the exact spacing phrases must come before the generic "<space>"
 * case, and the video-extension test must come before the general "<link>" photo case. Throws
 * IllegalArgumentException for a link or video whose URL cannot be normalized, so callers that
 * must not fail wrap the call, as findFirstColor does.
 */
fun createLayoutNode(dynamicLayout: DynamicLayout): DynamicLayoutNode {
    // Whitespace after "<space>" is trimmed, so "<space>  vertical post margin " still matches the
    // exact phrase below.
    val contentDescription = dynamicLayout.contentDescription
        .let { description ->
            if (description.startsWith("<space>")) {
                "<space>${description.substringAfter("<space>").trim()}"
            } else {
                description
            }
        }
    return when {
        contentDescription.startsWith("<layout> 2 blocks back to front") -> DynamicLayoutNode.BackToFrontStack
        contentDescription.startsWith("<layout> 2 blocks up to down") -> DynamicLayoutNode.UpToDownStack
        contentDescription.startsWith("<layout> 2 blocks horizontal") -> DynamicLayoutNode.HorizontalStack
        contentDescription.startsWith("<layout> grid pin ") -> DynamicLayoutNode.GridPin
        // Each fixed phrase yields a one-axis FixedSpace sized from its constant.
        contentDescription == "<space>vertical space between paragraph" -> DynamicLayoutNode.FixedSpace(height = verticalSpaceParagraphHeight.dp)
        contentDescription == "<space>horizontal space between paragraph" -> DynamicLayoutNode.FixedSpace(width = horizontalSpaceParagraphWidth.dp)
        contentDescription == "<space>vertical space between lines of text" -> DynamicLayoutNode.FixedSpace(height = verticalSpaceLinesOfTextHeight.dp)
        contentDescription == "<space>horizontal space between lines of text" -> DynamicLayoutNode.FixedSpace(width = horizontalSpaceLinesOfTextHeight.dp)
        contentDescription == "<space>vertical post margin narrow" -> DynamicLayoutNode.FixedSpace(height = verticalPostMarginNarrowHeight.dp)
        contentDescription == "<space>horizontal post margin narrow" -> DynamicLayoutNode.FixedSpace(width = horizontalPostMarginNarrowWidth.dp)
        contentDescription == "<space>vertical post margin" -> DynamicLayoutNode.FixedSpace(height = verticalPostMarginHeight.dp)
        contentDescription == "<space>horizontal post margin" -> DynamicLayoutNode.FixedSpace(width = horizontalPostMarginWidth.dp)
        contentDescription.startsWith("<space>") -> DynamicLayoutNode.FlexibleSpace
        contentDescription == "<divider>" -> DynamicLayoutNode.Divider
        contentDescription.startsWith("<placeholder>") -> DynamicLayoutNode.Placeholder
        // The query and fragment are cut off before the extension test, so ".../clip.MP4?x=1"
        // counts as a video. Such link videos do not loop.
        contentDescription.startsWith("<link>") && normalizeUrl(contentDescription)
            ?.substringBefore('?')
            ?.substringBefore('#')
            ?.let { url -> listOf("mp4", "avi", "mov", "mkv", "flv", "wmv", "webm", "3gp").any { url.endsWith(".$it", ignoreCase = true) } } == true ->
            parseVideoNode(contentDescription).copy(looping = false)
        contentDescription.startsWith("<link>") -> {
            // A missing or invalid size falls back to 1×1. hasDeclaredSize is computed separately
            // so renderers can tell that fallback apart from a real size.
            val (width, height) = parseSizePixels(contentDescription) ?: (1f to 1f)
            val hasCorner = contentDescription.contains("-corner radius-")
            val blurHash = contentDescription.substringBetweenLast("-blur hash-", "-blur hash-")
            // Throws when the description holds no usable http, https or file URL.
            val imageUrl = requireNotNull(normalizeUrl(contentDescription))
            val cropToFill = contentDescription.contains("-aspect fill-")
            val hasDeclaredSize = parseSizePixels(contentDescription) != null
            DynamicLayoutNode.Photo(width, height, hasCorner, blurHash, imageUrl, cropToFill, hasDeclaredSize)
        }
        contentDescription.startsWith("<photo group>") -> {
            // Only the first child's description is read. An empty group gives an empty string,
            // and therefore a 1×1 size without corners.
            val child = dynamicLayout.childElements.firstOrNull()?.contentDescription.orEmpty()
            val (width, height) = parseSizePixels(child) ?: (1f to 1f)
            val hasCorner = child.contains("-corner radius-")
            DynamicLayoutNode.PhotoGroup(width, height, hasCorner)
        }
        contentDescription.startsWith("<colors>") -> DynamicLayoutNode.ColorsBackground(contentDescription.substringAfter("<colors>").parseHexColors())
        contentDescription.startsWith("<text>") -> parseTextNode(contentDescription)
        contentDescription.startsWith("<voice>") -> parseVoiceNode(dynamicLayout)
        contentDescription.startsWith("<post header>") -> {
            val colors = contentDescription.substringBetween("-colors-", "-colors-").extractHexTokens()
            // A non-numeric, non-finite or out-of-bound time gives null, and then an empty time
            // text unless a valid range applies.
            val time = contentDescription.substringBetween("-time-", "-time-").parseFiniteDouble()
            // The range is used only when it splits into exactly two parseable values with the end
            // after the start; otherwise the single time is shown.
            val timeRange = contentDescription.findTaggedValue("time range")
                ?.split(',')
                ?.takeIf { it.size == 2 }
                ?.map(String::parseFiniteDouble)
            val startTime = timeRange?.get(0)
            val endTime = timeRange?.get(1)
            // A fuzz level outside 1..6 is ignored. A level of 3 or more forces a date instead of
            // a same-day clock time.
            val fuzzLevel = contentDescription.findTaggedValue("time fuzz level")
                ?.trim()
                ?.toIntOrNull()
                ?.takeIf { it in 1..6 }
            val timeText = if (startTime != null && endTime != null && endTime > startTime) {
                formatTimeRange(startTime, endTime)
            } else {
                time?.let { formatRelativeTime(it, fuzzLevel != null && fuzzLevel >= 3) }.orEmpty()
            }
            val authorName = contentDescription.substringBetween(
                "-channel name-",
                "-channel name-",
            ).ifEmpty {
                contentDescription.substringBetween("-nickname-", "-nickname-")
            }
            val userCode = contentDescription.substringBetween("-user code-", "-user code-")
            // Any "-quote " marker also counts as recommending, and this in turn makes
            // opensNavigationMenu true.
            val isRecommendedAuthor = contentDescription.contains("-recommending-") ||
                contentDescription.contains("-quote ")
            val nickname = contentDescription.findTaggedValue("nickname").orEmpty()
            // A blank quote channel name falls back to the quote nickname, and to "" when neither
            // is tagged.
            val quoteChannelName = contentDescription.findTaggedValue("quote channel name")
                ?.takeIf(String::isNotBlank)
                ?: contentDescription.findTaggedValue("quote nickname")
                ?: ""
            val quoteNickname = contentDescription.findTaggedValue("quote nickname").orEmpty()
            val quoteUserCode = contentDescription.findTaggedValue("quote user code").orEmpty()
            val quoteChannelCode = contentDescription.findTaggedValue("quote channel code").orEmpty()
            val quoteAvatarImageUrl = contentDescription.findTaggedValue("quote avatar image url").orEmpty()
            val avatarImageUrl = contentDescription.substringBetween(
                "-avatar image url-",
                "-avatar image url-",
            )
            val channelCode = contentDescription.substringBetween(
                "-channel code-",
                "-channel code-",
            )
            val hasDropShadow = contentDescription.contains("-drop shadow-")
            // Members with a missing, non-numeric or non-positive field are skipped. Example:
            // (2,17), (1,9) and (3,17) parse into three pairs. distinctBy keeps the first (2,17)
            // and drops (3,17), and sorting by sequence then gives (1,9), (2,17).
            val series = contentDescription.substringBetween("-series-", "-series-")
                .takeIf(String::isNotBlank)
                ?.split(',')
                ?.mapNotNull { member ->
                    val fields = member.trim().split(*charArrayOf(), limit = 2)
                    val sequence = fields.getOrNull(0)?.toIntOrNull()
                    val squareId = fields.getOrNull(1)?.toIntOrNull()
                    if (sequence != null && squareId != null && sequence > 0 && squareId > 0) {
                        DynamicLayoutNode.SeriesMember(sequence, squareId)
                    } else {
                        null
                    }
                }
                ?.distinctBy(DynamicLayoutNode.SeriesMember::squareId)
                ?.sortedBy(DynamicLayoutNode.SeriesMember::sequence)
                .orEmpty()
            val channelName = contentDescription.findTaggedValue("channel name")
            // Arguments are positional: authorName fills textContent and quoteChannelName fills
            // quoteName.
            DynamicLayoutNode.PostHeader(timeText, authorName, isRecommendedAuthor, nickname, quoteChannelName, quoteNickname, quoteUserCode, quoteChannelCode, quoteAvatarImageUrl, userCode, avatarImageUrl, channelCode, colors, hasDropShadow, series, channelName)
        }
        // Descriptions tagged "<video>" keep the looping = true that parseVideoNode sets.
        contentDescription.startsWith("<video>") -> parseVideoNode(contentDescription)
        else -> DynamicLayoutNode.Unsupported
    }
}

/**
 * Consumes leading attribute blocks in any order, each opened and closed by the same marker, and
 * returns whatever follows as the content, untrimmed. Parsing stops at the first text that does
 * not start with a known marker, or whose marker is never closed, and that text becomes content. A
 * repeated marker overwrites the earlier value.
 */
fun parseTextNode(description: String): DynamicLayoutNode.Text {
    var remaining = description.substringAfter("<text>")
    var weight = ""
    var colors = emptyList<Color>()
    var expressiveEffect: String? = null
    var alignment = ""
    while (true) {
        val prefix = listOf("-colors-", "-transparency-", "-weight-", "-alignment-")
            .firstOrNull(remaining::startsWith) ?: break
        // Searching from prefix.length finds the closing marker rather than the opening one.
        val end = remaining.indexOf(prefix, prefix.length)
        if (end < 0) break
        // Example "-alignment-center-alignment-Hello": the closing marker is found at index 17,
        // value is "center", and remaining becomes "Hello".
        val value = remaining.substring(prefix.length, end)
        remaining = remaining.substring(end + prefix.length)
        // A "-transparency-" block has no branch here, so it is stepped over and kept out of the
        // content.
        when (prefix) {
            "-weight-" -> {
                val tokens = value
                    .trim()
                    .split(Regex(""))
                weight = tokens.firstOrNull().orEmpty()
                // The second token is kept only when it is a known effect name; anything else
                // leaves textEffect null.
                expressiveEffect = tokens.getOrNull(1)?.takeIf(expressiveEffectNames::contains)
            }
            "-colors-" -> colors = value.parseHexColors()
            "-alignment-" -> alignment = value
        }
    }
    return DynamicLayoutNode.Text(
        weight = weight,
        content = remaining,
        alignment = alignment,
        colors = colors,
        textEffect = expressiveEffect,
    )
}

/**
 * Reads the audio url, duration and colors attributes from the element's own description, and
 * turns each "<sentence>" child into a timed VoiceSentence; other children are skipped. Returns
 * Unsupported when no sentence survives, and collectVoiceNodes relies on this to drop the element.
 */
fun parseVoiceNode(dynamicLayout: DynamicLayout): DynamicLayoutNode {
    val description = dynamicLayout.contentDescription
    fun attribute(name: String): String = description
        .substringBetween("-$name-", "-$name-")
        .trim()

    val audioUrl = attribute("audio url")
    // A missing or non-numeric duration becomes 0.0.
    val duration = attribute("duration").toDoubleOrNull() ?: 0.0
    val colors = attribute("colors").parseHexColors()
    val sentences = dynamicLayout.childElements.mapNotNull { child ->
        val childDescription = child.contentDescription
        if (!childDescription.startsWith("<sentence>")) return@mapNotNull null
        var remaining = childDescription.substringAfter("<sentence>")
        var startTime: Double? = null
        var endTime: Double? = null
        // -start- and -end- blocks may come in either order, with whitespace between them. A
        // repeated block overwrites the earlier value, and a non-numeric value resets it to null.
        while (true) {
            val prefix = remaining.trimStart()
            val delimiter = listOf("-start-", "-end-").firstOrNull(prefix::startsWith) ?: break
            val end = prefix.indexOf(delimiter, delimiter.length)
            if (end < 0) break
            // Example " -start-1.5-start- -end-1.0-end- Hi": start becomes 1.5, end becomes 1.0,
            // and the text left is "Hi".
            val value = prefix.substring(delimiter.length, end).trim().toDoubleOrNull()
            if (delimiter == "-start-") startTime = value else endTime = value
            remaining = prefix.substring(end + delimiter.length)
        }
        // A sentence with no text after its time blocks is dropped.
        val utterance = remaining.trim().takeIf(String::isNotEmpty) ?: return@mapNotNull null
        val start = startTime ?: 0.0
        // A missing start means 0.0, and a missing end means a zero-length sentence at the start
        // time. An end before the start is clamped up to it, so the example above ends at 1.5.
        val end = endTime ?: start
        VoiceSentence(
            start = start,
            end = if (end < start) start else end,
            text = utterance,
        )
    }
    if (sentences.isEmpty()) return DynamicLayoutNode.Unsupported
    return DynamicLayoutNode.Voice(
        audioUrl = audioUrl,
        duration = duration,
        colors = colors,
        sentences = sentences,
    )
}

/**
 * Returns null for non-numeric text, NaN, infinities and values whose magnitude reaches the fixed
 * bound, so the later epoch conversion only sees bounded numbers.
 */
private fun String.parseFiniteDouble(): Double? {
    val value = trim().toDoubleOrNull() ?: return null
    return value
        .takeIf { it.isFinite() && kotlin.math.abs(it) < 253_402_300_800.0 }
}

/**
 * Size falls back to 1×1, as for photos. looping defaults to true, and the link branch overrides
 * it. Throws when normalizeUrl finds no URL.
 */
private fun parseVideoNode(description: String): DynamicLayoutNode.Video {
    val (width, height) = parseSizePixels(description) ?: (1f to 1f)
    val hasCorner = description.contains("-corner radius-")
    val url = requireNotNull(normalizeUrl(description))
    val cropToFill = description.contains("-aspect fill-")
    val hasDeclaredSize = parseSizePixels(description) != null
    return DynamicLayoutNode.Video(width, height, hasCorner, url, cropToFill, true, hasDeclaredSize)
}

/**
 * The 12-hour pattern is derived from the locale's SHORT time pattern, so its field order follows
 * the locale.
 */
private fun createTimeFormatter(is24HourFormat: Boolean, locale: Locale): DateTimeFormatter {
    val pattern = if (is24HourFormat) {
        ""
    } else {
        val systemPattern = (DateFormat
            .getTimeInstance(DateFormat.SHORT, locale) as SimpleDateFormat)
            .toPattern()
        systemPattern.replace(Regex(""), "")
    }
    return DateTimeFormatter.ofPattern(pattern, locale)
}

/**
 * Starts from the locale's SHORT date pattern, so the order of day and month follows the locale.
 * The replacements insert MM and dd, and with includeFullYear they also insert yyyy; otherwise the
 * matched text is dropped instead.
 */
private fun createDateFormatter(includeFullYear: Boolean, locale: Locale): DateTimeFormatter {
    val shortPattern = (DateFormat
        .getDateInstance(DateFormat.SHORT, locale) as SimpleDateFormat)
        .toPattern()
    val pattern = shortPattern
        .replace(Regex(""), "MM")
        .replace(Regex(""), "dd")
        .let { normalizedPattern ->
            if (includeFullYear) {
                normalizedPattern.replace(Regex(""), "yyyy")
            } else {
                // Drops separators left at either end
                normalizedPattern.replace(Regex(""), "")
                    .trim { !it.isLetter() && it != '\'' }
            }
        }
    return DateTimeFormatter.ofPattern(pattern, locale)
}

/**
 * Chooses one of three formats: a clock time for a moment today unless includeFullDate is set, a
 * date with year when the year differs from today's, and otherwise a date without year. Both today
 * and the moment use the system default zone. The result starts with two spaces, and non-finite or
 * out-of-range input gives "".
 */
fun formatRelativeTime(seconds: Double, includeFullDate: Boolean): String {
    val today = LocalDate.now()
    val locale = Locale.getDefault()
    val is24HourFormat = locale.is24HourClock()
    if (!seconds.isFinite()) return ""
    val date = runCatching {
        // Seconds become milliseconds by truncation; for example, 1.9999 s becomes 1999 ms.
        // runCatching turns an out-of-range Instant into "".
        Instant.ofEpochMilli((seconds * 1000.0).toLong()).atZone(ZoneId.systemDefault())
    }.getOrNull() ?: return ""
    val timeFormatter = if (date.toLocalDate() == today && !includeFullDate) {
        createTimeFormatter(is24HourFormat, locale)
    } else if (date.year != today.year) {
        val systemPattern = (DateFormat
            .getDateInstance(DateFormat.SHORT, locale) as SimpleDateFormat)
            .toPattern()
        val pattern = systemPattern
            .replace(Regex(""), "MM")
            .replace(Regex(""), "yyyy")
        val adjustedPattern = if (Regex("").containsMatchIn(pattern)) {
            pattern.replace(Regex(""), "")
        } else {
            pattern.replace(Regex(""), "")
        }
        // Non-letter, non-quote characters left at either end are trimmed, so no separator is left
        // dangling.
        DateTimeFormatter.ofPattern(adjustedPattern.trim { !it.isLetter() && it != '\'' }, locale)
    } else {
        createDateFormatter(false, locale)
    }
    return "  ${date.format(timeFormatter)}"
}

/**
 * Formats a span with the start's date and time. The end shows only its time when both ends fall
 * on the same local day, and its own date as well otherwise. The year appears when either end lies
 * outside the current year. Non-finite input, or an end not after the start, yields "".
 */
fun formatTimeRange(startSeconds: Double, endSeconds: Double): String {
    val today = LocalDate.now()
    val locale = Locale.getDefault()
    val is24HourFormat = locale.is24HourClock()
    if (!startSeconds.isFinite() || !endSeconds.isFinite() || endSeconds <= startSeconds) return ""
    val timeZone = ZoneId.systemDefault()
    val start = Instant.ofEpochMilli((startSeconds * 1000.0).toLong()).atZone(timeZone)
    val end = Instant.ofEpochMilli((endSeconds * 1000.0).toLong()).atZone(timeZone)
    val dateFormatter = createDateFormatter(
        includeFullYear = start.year != today.year || end.year != today.year,
        locale = locale,
    )
    val timeFormatter = createTimeFormatter(is24HourFormat, locale)
    val startText = start.format(dateFormatter) + "" + start.format(timeFormatter)
    val endText = if (start.toLocalDate() == end.toLocalDate()) {
        end.format(timeFormatter)
    } else {
        end.format(dateFormatter) + "" + end.format(timeFormatter)
    }
    return "  " + startText + "" + endText
}

/**
 * The Android system 24-hour setting wins. The return inside runCatching exits the function, so
 * the fallback runs only when that call throws, and only the fallback uses the receiver locale.
 */
private fun Locale.is24HourClock(): Boolean {
    runCatching {
        return android.text.format.DateFormat.is24HourFormat(EltaTecApplication.context)
    }
    // Without the system setting, a 12-hour pattern is recognised by its AM/PM marker
    val pattern = (DateFormat.getTimeInstance(DateFormat.SHORT, this) as SimpleDateFormat)
        .toPattern()
    return pattern.none { token -> token == 'a' }
}

/**
 * Pixel markers take precedence over the plain width and height markers. Returns null unless both
 * values parse as finite and positive; for example, width 300 with height 0, or with no height at
 * all, gives null, which callers turn into a 1×1 default.
 */
fun parseSizePixels(description: String): Pair<Float, Float>? {
    val width = if (description.contains("-horizontal pixels-")) {
        description.substringBetweenLast("-horizontal pixels-", "-horizontal pixels-").toFloatOrNull()
    } else {
        description.substringBetweenLast("-width-", "-width-").toFloatOrNull()
    }
    val height = if (description.contains("-vertical pixels-")) {
        description.substringBetweenLast("-vertical pixels-", "-vertical pixels-").toFloatOrNull()
    } else {
        description.substringBetweenLast("-height-", "-height-").toFloatOrNull()
    }
    return if (width == null || height == null || !width.isFinite() || !height.isFinite() || width <= 0f || height <= 0f) null else width to height
}

/**
 * Collects Voice nodes in pre-order, the element itself before its descendants. It recurses into
 * every child, including the children of a voice element. Voice descriptions that parse to
 * Unsupported are dropped by the safe cast.
 */
internal fun DynamicLayout.collectVoiceNodes(): List<DynamicLayoutNode.Voice> {
    val currentNode = if (contentDescription.startsWith("<voice>")) {
        parseVoiceNode(this) as? DynamicLayoutNode.Voice
    } else null
    return listOfNotNull(currentNode) + childElements.flatMap { it.collectVoiceNodes() }
}
