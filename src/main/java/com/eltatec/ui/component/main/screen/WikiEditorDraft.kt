package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalbenex.eltatec.data.model.WikiSegment
import com.dalbenex.eltatec.ui.component.common.voice.joinTokens

/**
 * 위키 편집기 드래프트 — 텍스트·음성 블록 목록과 맺음 텍스트를 Compose 상태로 보관하고
 * [WikiSegment] 목록으로 변환합니다.
 *
 * [Block.Audio]는 문장별 편집 텍스트 [Block.Audio.texts]를 보관합니다.
 */
@Stable
class WikiEditorDraft(
    seedSegments: List<WikiSegment>,
    initialTrailingAllowed: Boolean,
) {
    sealed interface Block {
        data class Text(val text: String) : Block
        data class Audio(val segment: WikiSegment, val texts: List<String>) : Block
    }

    val blocks: SnapshotStateList<Block> = mutableStateListOf()
    var closingText: String by mutableStateOf("")

    /** true이고 블록이 하나라도 있으면 끝에 빈 텍스트 블록을 덧붙이지 않습니다. */
    val trailingAllowed: Boolean = initialTrailingAllowed

    /**
     * 이어지는 텍스트 세그먼트는 하나의 텍스트 블록으로 합치고, 음성 세그먼트는
     * 문장별 텍스트(문장이 없으면 세그먼트 텍스트)를 가진 음성 블록으로 만듭니다.
     */
    init {
        for (seed in seedSegments) {
            val lastBlock = blocks.lastOrNull()
            if (seed.isAudio) {
                val texts = seed.sentences?.takeIf { it.isNotEmpty() }
                    ?.map { s -> s.text.orEmpty() }
                    ?: listOf(seed.text)
                blocks.add(Block.Audio(seed, texts))
            } else {
                if (lastBlock is Block.Text) {
                    blocks[blocks.lastIndex] = Block.Text(lastBlock.text + "\n" + seed.text)
                } else {
                    blocks.add(Block.Text(seed.text))
                }
            }
        }
        ensureTrailingText()
    }

    /** 마지막 블록이 텍스트가 아니면 빈 텍스트 블록을 덧붙입니다 ([trailingAllowed]이고 블록이 있으면 제외). */
    fun ensureTrailingText() {
        if (blocks.lastOrNull() is Block.Text) return
        if (!trailingAllowed || blocks.isEmpty()) {
            blocks.add(Block.Text(""))
        }
    }

    /** 폼을 비웁니다: 블록과 [closingText]를 지우고 빈 텍스트 블록을 다시 둡니다. */
    fun clear() {
        blocks.clear()
        closingText = ""
        ensureTrailingText()
    }

    /**
     * 편집된 [blocks] + 선택적 [openSegment] + [closingText]를 [WikiSegment] 목록으로 만듭니다.
     * 텍스트는 줄마다 하나의 세그먼트가 되고, [Block.Audio]는 편집된 문장 텍스트를 반영하며 빈 문장은 뺍니다.
     */
    fun toSegments(openSegment: WikiSegment?): List<WikiSegment> {
        val out = mutableListOf<WikiSegment>()
        for (block in blocks) {
            when (block) {
                is Block.Text -> {
                    out.addAll(block.text.splitLines().map { line ->
                        WikiSegment("text", line)
                    })
                }

                is Block.Audio -> {
                    val subs = block.segment.sentences.orEmpty()
                    if (subs.isEmpty()) {
                        val flat = block.texts.getOrNull(0)?.trim()?.takeIf { it.isNotEmpty() }
                        if (flat != null) {
                            out.add(block.segment.copy(text = flat))
                        }
                    } else {
                        val updated = subs.mapIndexed { idx, sentence ->
                            val draftText = block.texts.getOrNull(idx)?.trim().orEmpty()
                            if (draftText.isEmpty()) null else sentence.copy(text = draftText)
                        }.filterNotNull()
                        if (updated.isNotEmpty()) {
                            out.add(
                                block.segment.copy(
                                    text = joinTokens(ArrayList(updated.map { it.text.orEmpty() })),
                                    sentences = updated,
                                )
                            )
                        }
                    }
                }
            }
        }
        if (openSegment != null) {
            out.add(openSegment)
        }
        out.addAll(closingText.splitLines().map { line ->
            WikiSegment("text", line)
        })
        return out
    }

    companion object {
        /** 텍스트를 앞뒤 공백을 뗀, 비어 있지 않은 줄들로 나눕니다. */
        private fun String.splitLines(): List<String> =
            lines().map { it.trim() }.filter { it.isNotEmpty() }
    }
}
