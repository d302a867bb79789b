/*
 * Shows a login step button with a location icon. Tapping it asks the model to request permission
 * through the given launcher, keyed as PermissionKey.Location.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The launcher takes an array of permission names and returns a map from each name to whether it
 * was granted.
 */
internal class LoginLocationStep(
    private val model: LoginViewModel,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    @Composable
    operator fun invoke(saving: Boolean) {
        previewLoginStepButton(
            text = stringResource(2131952600),
            icon = Icons.Rounded.LocationOn,
            requestPermission = { model.requestPermission(launcher, PermissionKey.Location) }
        )
    }
}
