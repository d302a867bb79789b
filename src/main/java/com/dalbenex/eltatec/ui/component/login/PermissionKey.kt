package com.dalbenex.eltatec.ui.component.login

/**
 * Which setup-step permission a login step asks for: location (step 3) or notifications (step 4).
 */
enum class PermissionKey {
    Location,
    Notification
}
