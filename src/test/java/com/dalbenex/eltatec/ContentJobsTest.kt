package com.dalbenex.eltatec

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.eltatec.ui.component.main.screen.MainScreen
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@Config(qualifiers = "w360dp-h760dp")
class ContentJobsTest : BehindGate() {
    @get:Rule val compose = createComposeRule()

    @Test
    fun settingsUpdateNicknameAndIntro() {
        logInAndConnect()
        main.userService.updateUserInfo(main.observableUser.toUser().copy(nickname = "Ada", selfIntro = "maps and tea"))
        await("profile updated") { main.userState.value.nickname == "Ada" }
        assertEquals("maps and tea", main.userState.value.selfIntro)
        assertEquals("Ada", backend.state.users.getValue(main.userState.value.userCode).nickname)
    }

    private fun advance() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.waitForIdle()
    }

    /** In the drawn main screen: a tap on the panel's edge at the screen's foot shows its entries; its Create, the composer. */
    private fun openComposer() {
        compose.onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(centerX, bottom - 20f)) }
        advance()
        compose.onNode(hasText(activity.getString(R.string.panel_create)) and hasClickAction()).assertIsDisplayed().performClick()
        advance()
    }

    /** The composer's text action, [text] sent from its sheet, then the slide's knob (last of the scrolled tools) to the end. */
    private fun publish(text: String): ContentItem {
        val textAction = activity.getString(R.string.settings)
        await("the composer's actions") { compose.waitForIdle(); compose.onAllNodesWithText(textAction).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(textAction).assertIsDisplayed().performClick()
        advance()
        compose.onNode(hasSetTextAction() and hasText(activity.getString(R.string.bottom_sheet_hint))).performTextReplacement(text)
        compose.onNodeWithContentDescription("Arrow Up").performClick()
        await("the draft") { compose.waitForIdle(); main.composerHasValidContent }
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText(textAction))).onChildren().onLast()
            .performScrollTo().assertIsDisplayed().performTouchInput { swipe(center, center + Offset(250f, 0f), 500) }
        await("published") { compose.waitForIdle(); main.composerPublicationCompletion?.content?.textContent == text }
        return main.composerPublicationCompletion!!.content!!
    }

    /**
     * A tap on the published post's text in the composer's preview, once its dissolve is over (the preview's centre lies in
     * its author row's touch target, which Robolectric's narrow text leaves close). The preview is drawn last, over a page
     * behind that may show the post too.
     */
    private fun endCompletion(text: String) {
        advance()
        compose.onAllNodesWithText(text, useUnmergedTree = true).onLast().performClick()
        await("the completion ended") { compose.waitForIdle(); main.composerPublicationCompletion == null }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // the tools' pixels
    fun createDrawsTheComposersTools() {
        logInAndConnect()
        showMainScreen()
        openComposer()
        val textAction = activity.getString(R.string.settings)
        await("the composer's actions") { compose.waitForIdle(); compose.onAllNodesWithText(textAction).fetchSemanticsNodes().isNotEmpty() }
        // The Settings tool's area on screen is not one flat colour: the tool is drawn, not transparent.
        val tool = compose.onNodeWithText(textAction).assertIsDisplayed().captureToImage().asAndroidBitmap()
        val pixels = IntArray(tool.width * tool.height).also { tool.getPixels(it, 0, tool.width, 0, 0, tool.width, tool.height) }
        assertTrue(pixels.distinct().size > 1)
    }

    @Test
    fun aPublishedPostsCompletionEndsOnATapAndTheNextPostIsWrittenAndPublished() {
        logInAndConnect()
        showMainScreen()
        openComposer()
        publish("tea on the square")
        endCompletion("tea on the square")
        openComposer()
        val second = publish("cake at five")
        assertEquals("cake at five", backend.state.contents.getValue(second.contentCode).textContent)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // the text's lines, which the card's height follows
    fun aPostEditedFromItsCardInCreationsToALongerTextGetsItsGrabberAndItsPageShowsTheText() {
        logInAndConnect()
        showMainScreen()
        openComposer()
        val code = publish("a short note").contentCode
        endCompletion("a short note")
        // Home's avatar opens one's own page; its ribbon menu's Creator stats, whose published count opens Creations.
        fun tap(matcher: SemanticsMatcher) { compose.onNode(matcher).performClick(); advance() }
        tap(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
        tap(hasText(activity.getString(R.string.main_menu_session_profile_label, main.observableUser.id.toString())))
        tap(hasContentDescription(activity.getString(R.string.right)))
        tap(hasText(activity.getString(R.string.creator_stats_title)))
        tap(hasText(activity.getString(R.string.screen_post_published_screens_count_label)))
        assertEquals(NavigationDestination.Creations, main.destinationStack.last())
        // A tap on the post's card opens its menu, whose Edit closes it and opens the composer with the post.
        val card = hasClickAction() and hasText("a short note", substring = true) and !hasSetTextAction()
        await("the card in Creations") { compose.waitForIdle(); compose.onAllNodes(card).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(card).assertIsDisplayed().performClick()
        await("the card's menu") { compose.waitForIdle(); compose.onAllNodesWithContentDescription(activity.getString(R.string.edit_desc)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(activity.getString(R.string.edit_desc)).performClick()
        advance()
        val long = "a long walk by the river, past the mill and the bridge, ".repeat(19) + "home"
        publish(long)
        endCompletion(long)
        // Its text, taller now than its card, gives the card a grabber; pulled up, it opens the post's page with the new text.
        val grabber = hasContentDescription(activity.getString(R.string.post_card_expand_preview))
        await("the card's grabber") { compose.waitForIdle(); compose.onAllNodes(grabber).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(grabber).assertIsDisplayed().performTouchInput { swipeUp(centerY, centerY - 150.dp.toPx()) }
        await("its page") { compose.waitForIdle(); main.destinationStack.lastOrNull() == NavigationDestination.ContentDetail(code) }
        await("the new text") { compose.waitForIdle(); compose.onAllNodesWithText(long).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun afterAPublicationTheRibbonIsReachableAndThePanelShowsItsEntries() {
        logInAndConnect()
        showMainScreen()
        openComposer()
        publish("tea on the square")
        endCompletion("tea on the square")
        // The ribbon's menu opens, and its Square entry is taken.
        compose.onNodeWithContentDescription(activity.getString(R.string.right), useUnmergedTree = true).performClick()
        await("the ribbon's menu") { compose.waitForIdle(); compose.onAllNodesWithText(MainScreen.Square.name, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(MainScreen.Square.name, useUnmergedTree = true).performClick()
        await("the Square page") { compose.waitForIdle(); main.currentScreen == MainScreen.Square }
        openComposer()
    }
}
