package com.dalbenex.eltatec.data.model

/** Sorts sections for display by sort order, then by id. */
fun List<UserEncyclopediaItem>.displaySorted(): List<UserEncyclopediaItem> =
    sortedWith(compareBy(UserEncyclopediaItem::sortOrder, UserEncyclopediaItem::id))

/** True when there are at most 200 segments and their texts, joined by line breaks, have at most 5000 code points. */
fun wikiSegmentsFit(segments: List<WikiSegment>): Boolean =
    segments.size <= 200 &&
        segments.joinToString("\n") { it.text }.codePointCount(
            0,
            segments.joinToString("\n") { it.text }.length
        ) <= 5000

/** Returns why [title] can't be used for a section, or null when it can. A title is compared by exact match only. */
fun wikiTitleProblem(
    title: String,
    editing: UserEncyclopediaItem?,
    sections: List<UserEncyclopediaItem>,
): WikiTitleProblem? {
    val len = title.codePointCount(0, title.length)
    if (len == 0) return WikiTitleProblem.Empty
    if (len > 50) return WikiTitleProblem.TooLong
    if (editing == null && sections.size >= 20) return WikiTitleProblem.TooManySections
    val dup = sections.any { it.id != editing?.id && it.directory == title }
    return if (dup) WikiTitleProblem.Duplicate else null
}

/**
 * Rebuilds [original] from [editedText], the text of all segments edited as one box of lines.
 * Audio segments stay where they are. Lines left unchanged at the start and the end keep their
 * original segment; the changed middle is replaced line for line when its line count is the same,
 * and is otherwise placed as new lines.
 */
fun wikiSegmentsWithEditedText(
    original: List<WikiSegment>,
    editedText: String,
): List<WikiSegment> {
    /** An audio segment, or one text line with the index of the segment it came from (-1 for a new line). */
    class Slot(
        val audio: WikiSegment? = null,
        val line: String = "",
        val origin: Int = -1,
    )

    // Trimmed, non-empty lines of a text.
    fun linesOf(s: String): List<String> =
        s.lines().map { it.trim() }.filter { it.isNotEmpty() }

    // Appends each line as a new slot without an origin segment.
    fun place(out: MutableList<Slot>, lines: List<String>) {
        for (l in lines) out += Slot(line = l, origin = -1)
    }

    val result = mutableListOf<WikiSegment>()

    val current = mutableListOf<Slot>()
    original.forEachIndexed { si, seg ->
        if (seg.isAudio) current += Slot(audio = seg)
        else linesOf(seg.text).forEach { current += Slot(line = it, origin = si) }
    }

    val curTexts = current.filter { it.audio == null }.map { it.line }
    val edited = linesOf(editedText)

    // Lengths of the unchanged leading and trailing runs of lines.
    var head = 0
    while (head < curTexts.size && head < edited.size && curTexts[head] == edited[head]) head++
    var tail = 0
    while (tail < curTexts.size - head && tail < edited.size - head &&
        curTexts[curTexts.size - 1 - tail] == edited[edited.size - 1 - tail]
    ) tail++

    val mStart = head
    val mEnd = curTexts.size - tail
    val editedMiddle = edited.subList(mStart, edited.size - tail)
    val sameLength = editedMiddle.size == (mEnd - mStart)
    val eTexts = mutableListOf<Slot>()
    fun placeMiddle() { place(eTexts, editedMiddle) }
    // No original line changed and none kept after the change: new lines go at the end.
    val nothingPreserved = mStart == mEnd && tail == 0
    // Lines only added before all kept lines: they go at the very start.
    val stripOnly = mStart == mEnd && !nothingPreserved && mStart == 0
    if (stripOnly) placeMiddle()
    var textIndex = 0
    current.forEach {
        if (it.audio != null) { eTexts += it; return@forEach }
        val index = textIndex++
        if (index in mStart until mEnd) {
            if (sameLength) eTexts += Slot(line = editedMiddle[index - mStart], origin = it.origin)
            else if (index == mStart) placeMiddle()
        } else eTexts += it
        // Lines only added between kept lines go right after the last kept leading line.
        if (mStart == mEnd && !nothingPreserved && !stripOnly && index == mStart - 1) placeMiddle()
    }
    if (nothingPreserved) placeMiddle()

    var prevOrigin = -1
    eTexts.forEach { it ->
        if (it.audio != null) { result += it.audio; prevOrigin = -1; return@forEach }
        if (it.origin >= 0 && it.origin == prevOrigin) {
            // Consecutive lines from the same original segment are joined back into one segment.
            val last = result.last(); result[result.lastIndex] = last.copy(text = last.text + "\n" + it.line)
        } else {
            result += WikiSegment(type = "text", text = it.line)
        }
        prevOrigin = it.origin
    }
    return result
}

/** Returns a copy in which missing strings become empty strings and missing lists become empty lists. */
fun User.withDefaultsForNulls(): User = copy(
    userCode = userCode ?: "",
    username = username ?: "",
    nickname = nickname ?: "",
    avatarImageUrl = avatarImageUrl ?: "",
    selfIntro = selfIntro ?: "",
    phoneNumber = phoneNumber ?: "",
    channels = (channels ?: emptyList())
        .filter { it != null && it.channelCode != null }
        .map {
            it.copy(
                userCode = it.userCode ?: "",
                channelName = it.channelName ?: "",
                postList = it.postList ?: emptyList(),
            )
        },
    groupRole = groupRole ?: "",
    userTags = userTags ?: emptyList(),
    influenceRecords = influenceRecords ?: emptyList(),
    timeline = timeline ?: emptyList(),
    timelineScoreChanges = timelineScoreChanges ?: emptyList(),
)
