/*
 * Robolectric tests for the solar theme, the settings commands, interface sounds, spoken help,
 * dynamic layouts, reading the wiki aloud and HDR images. Settings tests type a command into the
 * first text field, submit it with the IME action, then read the result from controllers or from
 * the screen. Speech tests play the engine's part by hand. engineStarted fires the init callback,
 * and engineRendersRequestedSpeech turns each text file the engine was asked to write into a short
 * WAV of known duration before reporting it done. The HDR test builds its JPEG bytes with jpeg and
 * withSegment and checks both the parser and the decoded bitmaps.
 */
package com.dalbenex.eltatec

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.dalbenex.eltatec.ui.component.main.screen.ThemeColorMenuButton
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.provider.Settings
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.Display
import androidx.compose.foundation.layout.size
import com.dalbenex.eltatec.ui.component.common.HdrAsyncImage
import com.dalbenex.eltatec.utils.HdrImageContainer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.robolectric.shadows.ShadowDisplay
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.dalbenex.eltatec.data.model.WikiSegment
import com.dalbenex.eltatec.data.model.websocket.UpdateUserEncyclopediaRequest
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerHost
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.main.PersonalPageIndex
import com.eltatec.ui.component.main.screen.MediaPlayerPanel
import com.eltatec.ui.component.main.screen.PersonalPageRibbon
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.onNodeWithText
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.utils.DynamicLayoutContent
import com.dalbenex.eltatec.utils.DynamicLayoutNode
import com.dalbenex.eltatec.utils.DynamicLayoutPresentation
import com.dalbenex.eltatec.utils.createLayoutNode
import com.google.gson.Gson
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.stub.media.ShadowNativeSoundPool
import com.dalbenex.eltatec.ui.component.common.barista.BaristaHelpButton
import com.dalbenex.eltatec.ui.component.common.barista.BaristaSpeaker
import com.dalbenex.eltatec.ui.component.common.barista.BaristaTopic
import com.dalbenex.eltatec.ui.component.common.media.LocalSpeechOutput
import com.dalbenex.eltatec.ui.component.common.media.rememberSystemSpeechOutput
import com.dalbenex.eltatec.ui.component.debug.DebugPerformanceOverlay
import com.dalbenex.eltatec.ui.component.theme.FriendscafeandroidTheme
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.ui.component.theme.ShortSoundEffectPlayer
import com.dalbenex.eltatec.ui.component.theme.SolarPhase
import com.dalbenex.eltatec.ui.component.theme.SolarPhaseCalculator
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.sanitizeCoordinates
import com.eltatec.ui.component.main.screen.SettingBody
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech

class ThemeJobsTest : BehindGate() {
    // v2 rule: a composition coroutine resumed on another thread (produceState after withContext(IO)) goes back to
    // the test thread, as it goes back to the main thread on a device; v1's unconfined dispatcher recomposed off it.
    @get:Rule val compose = createComposeRule()

    /** Types [command] into the settings command line and submits it. */
    private fun submit(command: String) {
        // The first node that accepts text is the command line; its text is replaced, then the IME
        // action submits it.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(command)
        compose.onAllNodes(hasSetTextAction())[0].performImeAction()
        compose.waitForIdle()
    }

    @Test
    fun themeSwitchesBySettingsCommands() {
        // Reassigned on every composition of the theme, so after each command it holds the active
        // scheme's primary colour.
        var primary = Color.Unspecified
        compose.setContent {
            FriendscafeandroidTheme {
                primary = MaterialTheme.colorScheme.primary
                SettingBody(0.dp, main)
            }
        }
        val primaries = mutableMapOf<SolarPhase, Color>()
        // Commands in several forms, including a prefixed one, mixed case and a Chinese command,
        // each select one phase. The primary colour shown under each phase is recorded.
        listOf("Solar Day" to SolarPhase.DAY, "golden hour" to SolarPhase.GOLDEN_HOUR, "- Blue Hour" to SolarPhase.BLUE_HOUR,
            "夜间模式" to SolarPhase.NIGHT).forEach { (command, phase) ->
            submit(command)
            assertEquals(command, phase, SolarThemeController.activePhase)
            primaries[phase] = primary
        }
        // Only day and night are compared: their primaries must differ.
        assertNotEquals("night scheme", primaries[SolarPhase.DAY], primaries[SolarPhase.NIGHT])
        // auto theme hands the phase back to the solar calculator; it is checked against the same
        // sanitized coordinates at the current instant.
        submit("auto theme")
        val now = Instant.now()
        val (latitude, longitude) = sanitizeCoordinates(SolarThemeController.latitude, SolarThemeController.longitude, now)
        assertEquals(SolarPhaseCalculator.calculatePhase(latitude, longitude, now), SolarThemeController.activePhase)
    }

    @Test
    fun performanceOverlayTurnsOnAndOffByCommands() {
        compose.setContent {
            SettingBody(0.dp, main)
            DebugPerformanceOverlay()
        }
        submit("perf on")
        // A heap figure whose first digit is 1 to 9, so "0 MB" or a bare Java label does not count
        // as a sample.
        val sampled = Regex("Java [1-9][0-9.]* MB")
        compose.waitUntil(10_000) {
            // Each poll moves the shadow clock 500 ms; the wait ends once some Java text carries a
            // sampled figure.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500))
            compose.onAllNodesWithText("Java", substring = true).fetchSemanticsNodes()
                .any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { sampled.containsMatchIn(it.text) } }
        }
        submit("perf off")
        compose.onAllNodesWithText("Java", substring = true).fetchSemanticsNodes().let { assertEquals(0, it.size) }
    }

    /** The system reports the text-to-speech engine [tts] started. */
    private fun engineStarted(tts: TextToSpeech?) {
        // Calls the init listener recorded by the shadow with SUCCESS, standing for the engine
        // finishing its start, then lets the UI settle.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.waitForIdle()
    }

    /**
     * Composes the help button with the system speech output, starts the engine that output
     * created, then clicks the control described by label once it appears.
     */
    private fun showBaristaHelp(label: Int) {
        compose.setContent {
            CompositionLocalProvider(LocalSpeechOutput provides rememberSystemSpeechOutput()) {
                BaristaHelpButton(BaristaTopic.CHAT, close = {})
            }
        }
        engineStarted(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val description = activity.getString(label)
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
        compose.waitForIdle()
    }

    @Test
    fun baristaSpeaksHelpLines() {
        // The device locale is marked as available to the shadow engine.
        ShadowTextToSpeech.addLanguageAvailability(activity.resources.configuration.locales[0])
        showBaristaHelp(R.string.action_barista)
        // While BaristaSpeaker still has speech pending, its own engine is started too, so the
        // queued lines get spoken.
        if (BaristaSpeaker.pending != null) engineStarted(BaristaSpeaker.tts)
        // The five string resources in this id range, in order, must equal the spoken list
        // exactly, with nothing before or after them.
        val lines = (2131951857..2131951861).map { activity.getString(it) }
        assertEquals(lines, shadowOf(BaristaSpeaker.tts).spokenTextList)
    }

    @Test
    fun baristaOffersVoiceDataInstallWhenMissing() {
        // A made-up engine package is registered as a TTS service and made the default
        // synthesizer, with an exported activity that handles ACTION_INSTALL_TTS_DATA.
        val engine = "org.example.tts"
        val packages = shadowOf(activity.packageManager)
        val service = ComponentName(engine, "$engine.TtsService")
        packages.addServiceIfNotPresent(service)
        packages.addIntentFilterForService(service,
            IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH, engine)
        val installer = ComponentName(engine, "$engine.InstallVoiceData")
        packages.addActivityIfNotPresent(installer)
        // The installer's ActivityInfo is copied and registered again with exported set, so it can
        // be started from another package.
        packages.addOrUpdateActivity(ActivityInfo(activity.packageManager.getActivityInfo(installer, 0)).apply { exported = true })
        packages.addIntentFilterForActivity(installer,
            IntentFilter(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // The voice for the device locale carries the notInstalled feature; this is the case the
        // test checks.
        ShadowTextToSpeech.addVoice(Voice("en-missing", activity.resources.configuration.locales[0], Voice.QUALITY_NORMAL,
            Voice.LATENCY_NORMAL, false, setOf("notInstalled")))
        showBaristaHelp(R.string.action_barista_lyric)
        // The application's shadow records the started intent, which must carry the install action
        // and target the engine's package.
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, started?.action)
        assertEquals(engine, started?.`package`)
    }

    @Test
    fun interfaceSoundsPlayTheirAssets() {
        // Cues repeated within their interval are skipped; the clock moves past any earlier test's cues.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // soundIdByAsset maps each asset to the sample id it was loaded as, and the shadow pool
        // records the ids that were played.
        val pool = Shadow.extract<ShadowNativeSoundPool>(ShortSoundEffectPlayer.soundPool)
        // Each cue is played once; assets shared by several cues collapse in the set below.
        InterfaceSoundCue.entries.forEach { SemanticInterfaceSounds.play(activity, it) }
        val assets = InterfaceSoundCue.entries.map { it.assetName }.toSet()
        await("every cue's asset played") { assets.all { ShortSoundEffectPlayer.soundIdByAsset[it] in pool.playedSampleIds } }
    }

    @Test
    fun ringerNotNormalMutesInterfaceSounds() {
        val pool = Shadow.extract<ShadowNativeSoundPool>(ShortSoundEffectPlayer.soundPool)
        fun plays() = pool.playedSampleIds.toList().count { it == ShortSoundEffectPlayer.soundIdByAsset[InterfaceSoundCue.Send.assetName] } // a copy: the player thread adds to the list
        SemanticInterfaceSounds.play(activity, InterfaceSoundCue.Send)
        await("send sound") { plays() > 0 }
        // Waits 300 ms so any late play is counted before the baseline is taken.
        settle(300)
        val played = plays()
        // With the ringer set to vibrate through Settings.Global, the next Send must add no play
        // within 300 ms.
        Settings.Global.putInt(activity.contentResolver, Settings.Global.MODE_RINGER, AudioManager.RINGER_MODE_VIBRATE)
        SemanticInterfaceSounds.play(activity, InterfaceSoundCue.Send)
        settle(300)
        assertEquals(played, plays())
        // With the ringer back to normal, Send plays once more, which makes the count played + 1.
        Settings.Global.putInt(activity.contentResolver, Settings.Global.MODE_RINGER, AudioManager.RINGER_MODE_NORMAL)
        SemanticInterfaceSounds.play(activity, InterfaceSoundCue.Send)
        await("send sound after the ringer is back") { plays() == played + 1 }
    }


    @Test
    fun dynamicLayoutPlaysBack() {
        // Each content description starts with its node kind in angle brackets. A text node's
        // alignment sits between -alignment- markers, ahead of the text.
        val layout = Gson().fromJson("""{"contentDescription":"<layout> 2 blocks up to down","childElements":[
            {"contentDescription":"<text>Morning at the cafe"},
            {"contentDescription":"<layout> 2 blocks horizontal","childElements":[
                {"contentDescription":"<text>-alignment-center-alignment-Espresso"},{"contentDescription":"<divider>"}]}]}""",
            DynamicLayout::class.java)
        // The root compares equal to UpToDownStack, so the node itself holds no children.
        assertEquals(DynamicLayoutNode.UpToDownStack, createLayoutNode(layout))
        // "<text>-alignment-center-alignment-Espresso" becomes a Text node with the text Espresso,
        // center alignment, an empty first field, an empty list and a null last field.
        assertEquals(DynamicLayoutNode.Text("", "Espresso", "center", emptyList(), null),
            createLayoutNode(layout.childElements[1].childElements[0]))
        compose.setContent {
            DynamicLayoutContent(layout, Modifier.fillMaxWidth(), presentation = DynamicLayoutPresentation.FullContent)
        }
        compose.onNodeWithText("Morning at the cafe").assertExists()
        // Espresso may appear in more than one node, so all matches are fetched rather than
        // asserting a single node.
        assertTrue(compose.onAllNodesWithText("Espresso").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun wikiIsReadAloudEntryByEntryToTheEnd() {
        // The shared manager is released first, so the panel's playlist holds no items from
        // earlier tests.
        MediaPlayerManager.releaseShared()
        ShadowTextToSpeech.addLanguageAvailability(activity.resources.configuration.locales[0])
        logInAndConnect()
        val own = main.observableUser.userCode
        // Two sections, each created and then given one paragraph, with each step awaited against
        // the user the app holds.
        for ((title, text) in listOf("Teas" to "Oolong first", "Walks" to "Harbour at dawn")) {
            main.userService.createUserEncyclopedia(title)
            await("section $title") { main.getUser(own)?.personalEncyclopedia.orEmpty().any { it.directory == title } }
            val id = main.getUser(own)!!.personalEncyclopedia!!.first { it.directory == title }.id
            main.userService.updateUserEncyclopedia(UpdateUserEncyclopediaRequest(id, segments = listOf(WikiSegment(text = text))))
            await("paragraph of $title") { main.getUser(own)!!.personalEncyclopedia!!.first { it.id == id }.displaySegments.isNotEmpty() }
        }
        // The wiki page is chosen before composing, so the ribbon's menu offers reading aloud.
        main.personalPages.selectIndex(main.getUser(own), own, PersonalPageIndex.Wiki)
        val manager = MediaPlayerHost.obtainManager(activity)
        show {
            CompositionLocalProvider(LocalSpeechOutput provides rememberSystemSpeechOutput()) {
                Column {
                    PersonalPageRibbon(own, main)
                    Column(Modifier.height(600.dp)) { MediaPlayerPanel(manager, true, {}, {}) }
                }
            }
        }
        // Starts the engine that the speech output created while composing.
        engineStarted(ShadowTextToSpeech.getLastTextToSpeechInstance())
        compose.onNodeWithContentDescription(activity.getString(R.string.menu)).performClick()
        val readAloud = activity.getString(R.string.wiki_read_aloud)
        compose.waitUntil(5_000) { compose.onAllNodesWithText(readAloud).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(readAloud).performClick()
        compose.waitForIdle()
        // Both section titles must be on screen once reading aloud is chosen.
        listOf("Teas", "Walks").forEach { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty().let { shown -> assertTrue(it, shown) } }
        // Started again, because the last engine may now be a new instance.
        engineStarted(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val rendered = mutableListOf<String>()
        val played = mutableListOf<String>()
        // Each poll renders the files that were requested, moves the clock 20 ms and records each
        // newly playing item that has a URL, skipping an id already recorded just before. The wait
        // ends when every item has been recorded and playback has stopped.
        await("the playlist played to the end", 60) {
            engineRendersRequestedSpeech(rendered)
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            manager.currentItem?.takeIf { manager.isPlaying && it.url != null && played.lastOrNull() != it.id }?.let { played += it.id }
            played.size == manager.items.size && !manager.isPlaying
        }
        // Titles and paragraphs alternate: each section's title, then its text, in section order.
        assertEquals(listOf("Teas", "Oolong first", "Walks", "Harbour at dawn"), rendered)
        assertEquals(manager.items.map { it.id }, played)
        // The manager recorded no playback failure for any item.
        assertEquals(emptyMap<String, String>(), manager.failures)
    }

    /**
     * The speech engine finishes each file it was asked for (Robolectric's engine writes the text):
     * a short WAV with its duration, then the engine's done callback.
     */
    private fun engineRendersRequestedSpeech(rendered: MutableList<String>) {
        // Nothing to render until an engine exists.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        // Files are sorted by the number after their last dash, so renders are recorded in request
        // order; for example x-2 comes before x-10.
        val requested = File(activity.cacheDir, "media-speech").listFiles().orEmpty().sortedBy { it.nameWithoutExtension.substringAfterLast('-').toInt() }
        // Empty files and files already starting with RIFF are skipped, so each request is
        // rendered once across polls.
        for (file in requested.filter { it.length() > 0 && it.readBytes().take(4) != "RIFF".toByteArray().toList() }) {
            rendered += file.readText().trim()
            // 8000 / 5 = 1600 samples, 0.2 s at 8 kHz, times 2 bytes each gives 3200 data bytes,
            // which matches the 200 ms duration given below.
            val samples = 8000 / 5 * 2
            // A 44-byte PCM header: RIFF size 36 plus the data, a 16-byte fmt chunk, format 1,
            // mono, 8000 Hz, byte rate 16000, block align 2 and 16 bits, then a data chunk of
            // silent samples.
            file.writeBytes(ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + samples)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples).array())
            // The shadow retriever is told to report 200 ms as this path's duration.
            ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "200")
            // Done is reported with the file name, without its extension, as the utterance id.
            shadowOf(tts).utteranceProgressListener.onDone(file.nameWithoutExtension)
        }
    }

    @Test
    fun hdrImagesDecodeAndShow() {
        // The default display reports HDR10 capabilities before anything is decoded.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f,
            Display.HdrCapabilities.HDR_TYPE_HDR10)
        // GainMapMax is a log2 value: 2 here reads back as metadata maximum 2 and as the decoded
        // gain map's ratioMax of 4, which is 2².
        val xmp = """<x:xmpmeta xmlns:x="adobe:ns:meta/"><rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
            <rdf:Description xmlns:hdrgm="http://ns.adobe.com/hdr-gain-map/1.0/" hdrgm:Version="1.0" hdrgm:GainMapMax="2"
            hdrgm:HDRCapacityMax="2"/></rdf:RDF></x:xmpmeta>"""
        // The gain map is a 32×24 grey JPEG carrying the XMP in an APP1 segment after the XMP
        // namespace header.
        val gain = withSegment(0xe1, "http://ns.adobe.com/xap/1.0/\u0000".toByteArray() + xmp.toByteArray(), jpeg(32, 24, 0x808080))
        val base = jpeg(64, 48, 0xcc6633)
        // MPF: a big-endian TIFF header, one IFD entry (MP entries, 0xb002) and two 16-byte entries; the second is
        // the gain map, appended after the base, at an offset counted from the TIFF header (file offset 10).
        val mpf = ByteBuffer.allocate(62).put("MPF\u0000MM".toByteArray()).putShort(42).putInt(8).putShort(1)
            .putShort(0xb002.toShort()).putShort(7).putInt(32).putInt(26).putInt(0)
            .put(ByteArray(16)).putInt(0).putInt(gain.size).putInt(base.size + 4 + 62 - 10).putInt(0).array()
        // A 64×48 base with the MPF in APP2, and the gain map appended after it. The gain map
        // starts at base.size + 4 + 62, and the TIFF header sits at 10 = 2 (SOI) + 2 (marker) + 2
        // (length) + 4 ("MPF" and its NUL), which gives the offset written above.
        val ultraHdr = withSegment(0xe2, mpf, base) + gain
        // The parser must return the appended gain map byte for byte and read GainMapMax from its
        // XMP.
        val parts = HdrImageContainer.parseHdrImage(ultraHdr)!!
        assertTrue(parts.gain.contentEquals(gain))
        assertEquals(2f, parts.metadata.maximum[0])

        val shown = mutableMapOf<String, Bitmap>()
        // A plain JPEG next to the Ultra HDR one; both are written to cache files and shown at 64
        // dp.
        val images = mapOf("plain" to jpeg(64, 48, 0x3366cc), "gain map" to ultraHdr)
            .mapValues { (name, bytes) -> File(activity.cacheDir, "$name.jpg").apply { writeBytes(bytes) } }
        show {
            Column {
                images.forEach { (name, file) ->
                    HdrAsyncImage(file, name, Modifier.size(64.dp), onSuccess = { shown[name] = (it.result.drawable as BitmapDrawable).bitmap })
                }
            }
        }
        // Each onSuccess stores its decoded bitmap by name, and both must arrive.
        await("both images shown", 30) { compose.waitForIdle(); shown.size == 2 }
        images.keys.forEach { compose.onNodeWithContentDescription(it).assertExists() }
        val plain = shown.getValue("plain")
        val hdr = shown.getValue("gain map")
        assertEquals(listOf(64, 48, 64, 48), listOf(plain.width, plain.height, hdr.width, hdr.height))
        // The centre pixel's red must lie within 4 of the source colour: 0x33 for the plain image
        // and 0xcc for the base. The HDR image is therefore drawn from its base, not from its grey
        // gain map.
        assertEquals(0x33 * 1.0, android.graphics.Color.red(plain.getPixel(32, 24)) * 1.0, 4.0)
        assertEquals(0xcc * 1.0, android.graphics.Color.red(hdr.getPixel(32, 24)) * 1.0, 4.0)
        // Only the Ultra HDR bitmap carries a gain map.
        assertTrue(!plain.hasGainmap() && hdr.hasGainmap())
        assertEquals(4f, hdr.gainmap!!.ratioMax[0])
    }

    /**
     * Fills every pixel with one colour and encodes the image with the JVM's ImageIO, so decoded
     * pixels can be checked against that colour.
     */
    private fun jpeg(width: Int, height: Int, rgb: Int): ByteArray = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, rgb)
        ImageIO.write(image, "jpg", out)
    }.toByteArray()

    /** [jpeg] with an APPn segment of [marker] and [payload] right after its start marker. */
    private fun withSegment(marker: Int, payload: ByteArray, jpeg: ByteArray): ByteArray = jpeg.copyOfRange(0, 2) +
        byteArrayOf(0xff.toByte(), marker.toByte(), ((payload.size + 2) shr 8).toByte(), (payload.size + 2).toByte()) +
        payload + jpeg.copyOfRange(2, jpeg.size)

    /** Shows [content] with MainActivity as its context and its view models from the activity's store. */
    private fun show(content: @Composable () -> Unit) {
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity, content = content)
        }
        compose.waitForIdle()
    }

    @Test
    fun themeColourMenuColoursTheDraft() {
        logInAndConnect()
        show { ThemeColorMenuButton(activity, main, remember { mutableStateOf(false) }, remember { mutableIntStateOf(-1) }) }
        // Read on each call from the backend's record, so each await sees the latest draft.
        val draft = { backend.state.users.getValue(main.userState.value.userCode).draft }
        // Each colour's row holds its own (folded) lighter and darker items: the chosen colour's are taken.
        fun pick(index: Int, colour: String, shade: Int) {
            // Opens the menu by its title, then the colour's row, then the item at index among all
            // items with the shade's label.
            compose.onNodeWithText(activity.getString(R.string.說明_大括號_테마_색_중괄호)).performClick()
            compose.onNodeWithText(colour).performClick()
            compose.onAllNodesWithText(activity.getString(shade))[index].performClick()
        }
        // Lighter sets the text colours, darker the background's.
        pick(0, "🔴 " + activity.getString(R.string.theme_color_red), R.string.說明_대괄호_밝게_대괄호)
        // Red, lighter: the text colours become the two hex values joined with no separator.
        await("text colours") { draft().get("textColors")?.asString == "#E53935#FFCDD2" }
        // The second pick waits until the first update has been answered.
        await("update answered") { !main.composerSession.isSquareComposerUpdating() }
        pick(3, "🔵 " + activity.getString(R.string.theme_color_blue), R.string.說明_대괄호_어둡게_대괄호)
        // Blue, darker: the background colours, here two hex values separated by a space.
        await("background colours") { draft().get("backgroundColors")?.asString == "#1E88E5 #BBDEFB" }
    }
}
