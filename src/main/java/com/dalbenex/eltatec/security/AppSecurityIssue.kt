package com.dalbenex.eltatec.security

/**
 * Severity decides whether this issue blocks the app or only warns.
 */
data class AppSecurityIssue(
    val type: AppSecurityIssueType,
    val severity: AppSecurityIssueSeverity
)
