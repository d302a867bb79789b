/*
 * Pairs a detected issue type with a severity, and AppSecurityCheckResult uses that severity to
 * decide whether to block.
 */
package com.dalbenex.eltatec.security

data class AppSecurityIssue(
    val type: AppSecurityIssueType,
    val severity: AppSecurityIssueSeverity
)

enum class AppSecurityIssueSeverity {
    BLOCKING,
    WARNING
}

enum class AppSecurityIssueType {
    PACKAGE_NAME_MISMATCH,
    SIGNATURE_MISMATCH,
    ROOT_DETECTED,
    EMULATOR_DETECTED,
    DEBUGGER_ATTACHED,
    DEBUGGABLE_BUILD
}
