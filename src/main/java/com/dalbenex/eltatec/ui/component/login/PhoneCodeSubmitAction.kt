package com.dalbenex.eltatec.ui.component.login

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.focus.FocusManager
import androidx.core.content.ContextCompat
import com.dalbenex.eltatec.ui.component.main.MainActivity

class PhoneCodeSubmitAction(
    private val focusManager: FocusManager,
    private val activity: MainActivity
) : Function2<String, String, Unit> {

    override fun invoke(phone: String, code: String) {
        // Focus is cleared first, then login runs with the phone and code exactly as given, with
        // no validation here. The permissions still missing are queued as setup steps first, so a
        // successful login moves on to them (POST_NOTIFICATIONS exists from API 33).
        focusManager.clearFocus()
        activity.loginViewModel.startSetupSteps(
            showsLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED,
            showsNotification = Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED,
        )
        activity.loginViewModel.login(phone, code)
    }
}
