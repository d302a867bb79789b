/*
 * Records that a login permission question was answered and then completes the matching setup
 * step.
 */
package com.dalbenex.eltatec.ui.component.login

import android.content.Context

class PermissionAnswerSaver(
    private val context: Context,
    private val loginViewModel: LoginViewModel,
    private val askedType: Int
) : Function1<Any?, Any?> {

    override fun invoke(value: Any?): Any? {
        when (askedType) {
            0 -> {
                // Stores true whatever the argument is; apply writes to disk in the background.
                context.getSharedPreferences("login_permission_answers", Context.MODE_PRIVATE).edit()
                    .putBoolean("location", true).apply()
                loginViewModel.completeStep(3)
            }
            else -> {
                context.getSharedPreferences("login_permission_answers", Context.MODE_PRIVATE).edit()
                    .putBoolean("notifications", true).apply()
                // Notification answers complete step 4, location answers step 3.
                loginViewModel.completeStep(4)
            }
        }
        return Unit
    }
}
