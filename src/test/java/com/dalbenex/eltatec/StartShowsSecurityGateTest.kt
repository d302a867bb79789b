/*
 * Starts MainActivity under Robolectric with a software key store installed, then checks that the
 * blocking security dialog is on screen. Its title and confirm label must each be a whole shown
 * text, and the signature-mismatch issue must appear inside some shown text.
 */
package com.dalbenex.eltatec

import com.dalbenex.eltatec.start.ScreenText
import com.dalbenex.eltatec.start.startMainActivity
import com.dalbenex.eltatec.stub.keystore.SoftwareAndroidKeyStore
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartShowsSecurityGateTest {
    companion object {
        /**
         * Runs once, before any test in the class, so the key store is in place before
         * startMainActivity launches the activity.
         */
        @JvmStatic @BeforeClass fun deviceKeyStore() = SoftwareAndroidKeyStore.install()
    }

    // Under Robolectric the signing certificate is not the app's, so the start must block.
    @Test
    fun startShowsTheBlockingSecurityDialog() {
        val activity = startMainActivity().get()
        val shown = ScreenText.of(activity)
        listOf(
            R.string.dialog_security_block_title,
            R.string.dialog_security_block_confirm,
        ).forEach { res ->
            val text = activity.getString(res)
            // Each label must match a shown text exactly; on failure the message carries
            // everything read from the screen.
            assertTrue("\"$text\" not on screen: $shown", shown.contains(text))
        }
        val issue = activity.getString(R.string.dialog_security_issue_signature_mismatch)
        // Unlike the two labels above, the issue text only has to appear inside some shown line,
        // not as a whole one.
        assertTrue("signature issue not on screen: $shown", shown.any { issue in it })
    }
}
