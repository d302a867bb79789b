/*
 * Shows a login step button with a notification icon. Tapping it asks the model to request
 * permission through a single-permission launcher, keyed as PermissionKey.Notification.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class LoginNotificationStep(
    private val model: LoginViewModel,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>
) {
    @Composable
    operator fun invoke(saving: Boolean) {
        // This step uses the same label resource as the location step, so the two differ only in
        // icon, launcher and key.
        previewLoginStepButton(
            text = stringResource(2131952600),
            icon = Icons.Rounded.Notifications,
            requestPermission = { model.requestPermission(launcher, PermissionKey.Notification) }
        )
    }
}
