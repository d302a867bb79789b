/*
 * Splits a list of detected issues by severity, and a single blocking issue is enough to make
 * shouldBlock true.
 */
package com.dalbenex.eltatec.security

data class AppSecurityCheckResult(
    val issues: List<AppSecurityIssue>
) {
    val blockingIssues: List<AppSecurityIssue>
        get() = issues.filter { it.severity == AppSecurityIssueSeverity.BLOCKING }

    val warningIssues: List<AppSecurityIssue>
        get() = issues.filter { it.severity == AppSecurityIssueSeverity.WARNING }

    val shouldBlock: Boolean
        get() = blockingIssues.isNotEmpty()
}
