/*
 * Login form validation results: optional error ids plus validity flags.
 */
package com.dalbenex.eltatec.ui.component.login

data class LoginFormState(
    val usernameError: Int? = null,
    val passwordError: Int? = null,
    val isDataValid: Boolean = false,
    val usernameIsDataValid : Boolean = false
)
