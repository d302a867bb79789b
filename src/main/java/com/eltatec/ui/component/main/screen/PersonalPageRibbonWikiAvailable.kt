/*
 * Walks each encyclopedia section's segments into media items and puts a spoken cover in front. It
 * then filters speech items by voice readiness for each detected locale and reports whether any
 * voice could be downloaded.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerGroup
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerItem
import com.dalbenex.eltatec.ui.component.common.media.MediaSpeech
import com.dalbenex.eltatec.ui.component.common.media.SpeechData
import com.dalbenex.eltatec.ui.component.common.media.SystemSpeechOutput
import com.dalbenex.eltatec.ui.component.common.media.WikiPlaylist
import com.dalbenex.eltatec.ui.component.common.media.detectLocale
import java.util.Locale

/**
 * Builds this user's wiki playlist for the navigation ribbon. Each non-empty section is led by a
 * spoken cover item, and items with speech are kept only when a voice for their language is ready.
 * A section left with nothing but lead-in items is dropped.
 *
 * Voice availability is looked up at most once per language across the whole page.
 */
internal suspend fun personalPageWikiAvailable(
    wikiSections: List<UserEncyclopediaItem>,
    speechOutput: SystemSpeechOutput,
    context: Context,
): WikiPlaylist.Available {
    // Keyed by detected locale, so sections that share a language trigger only one
    // checkAvailability call.
    val availabilityCache = mutableMapOf<Locale, SpeechData>()
    // Set when any speech item was dropped because its voice is only downloadable, and returned as
    // offersDownload.
    var downloadRequested = false
    val items = wikiSections.flatMap { directory ->
        val group = MediaPlayerGroup(
            id = "wiki-${directory.id}",
            title = directory.directory,
        )
        val sectionItems = arrayListOf<MediaPlayerItem>()
        // Text segments collected since the last audio segment
        val pendingText = arrayListOf<String>()
        // Text segments gather until an audio segment arrives, and the pending text is passed to
        // appendSpeechItems first, which keeps text ahead of the audio it preceded. For text a,
        // then audio, then text b, the order is speech for a, the audio item, and then speech for
        // b after the loop.
        for (segment in directory.displaySegments) {
            if (segment.isAudio) {
                WikiPlaylist.appendSpeechItems(pendingText, sectionItems, group)
                sectionItems.add(
                    MediaPlayerItem(
                        title = WikiPlaylist.firstLineTitle(segment.text),
                        duration = segment.duration,
                        url = segment.audioUrl,
                        group = group,
                    )
                )
            } else {
                pendingText.add(segment.text)
            }
        }
        WikiPlaylist.appendSpeechItems(pendingText, sectionItems, group)

        // An empty section gets no cover; otherwise the cover, spoken from the directory name,
        // goes first.
        val withCover = if (sectionItems.isEmpty()) {
            emptyList()
        } else {
            val speech = MediaSpeech(directory.directory)
            val cover = MediaPlayerItem(
                title = WikiPlaylist.firstLineTitle(directory.directory),
                duration = speech.estimatedDuration,
                group = group,
                speech = speech,
            ).copy(isLeadIn = true)
            listOf(cover) + sectionItems
        }

        // Items without speech, such as audio segments, always pass, while speech items need a
        // Ready voice. With no engine, every speech item counts as Unavailable and is removed.
        val playable = withCover.filter { item ->
            val text = item.speech?.text ?: return@filter true
            val speechData = speechOutput.engine?.let { engine ->
                val locale = detectLocale(context, text)
                availabilityCache.getOrPut(locale) {
                    SystemSpeechOutput.checkAvailability(
                        engine = engine,
                        intent = speechOutput.intent,
                        languages = speechOutput.languages,
                        locale = locale,
                    )
                }
            } ?: SpeechData.Unavailable

            when (speechData) {
                SpeechData.Ready -> true
                SpeechData.Unavailable -> false
                SpeechData.Downloadable -> {
                    downloadRequested = true
                    false
                }
            }
        }
        // If filtering left only lead-in items or nothing at all, the section is dropped so that a
        // cover is not shown without content.
        if (playable.all { it.isLeadIn }) emptyList() else playable
    }
    return WikiPlaylist.Available(
        items = items,
        offersDownload = downloadRequested,
    )
}
