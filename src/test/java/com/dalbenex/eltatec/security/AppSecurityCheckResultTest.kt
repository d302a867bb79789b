/*
 * Checks that AppSecurityCheckResult sets shouldBlock only when some issue has BLOCKING severity,
 * and that it sorts its issues into blocking and warning lists by severity.
 */
package com.dalbenex.eltatec.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppSecurityCheckResultTest {
    @Test
    fun blocksOnlyWhenAnIssueIsBlocking() {
        val warning = AppSecurityIssue(AppSecurityIssueType.EMULATOR_DETECTED, AppSecurityIssueSeverity.WARNING)
        val blocking = AppSecurityIssue(AppSecurityIssueType.SIGNATURE_MISMATCH, AppSecurityIssueSeverity.BLOCKING)

        // An empty list and a warning-only list must both let the app through.
        assertFalse(AppSecurityCheckResult(emptyList()).shouldBlock)
        assertFalse(AppSecurityCheckResult(listOf(warning)).shouldBlock)

        // One warning plus one blocking issue is enough to block, and each issue shows up only in
        // the list for its own severity.
        val mixed = AppSecurityCheckResult(listOf(warning, blocking))
        assertTrue(mixed.shouldBlock)
        assertEquals(listOf(blocking), mixed.blockingIssues)
        assertEquals(listOf(warning), mixed.warningIssues)
    }
}
