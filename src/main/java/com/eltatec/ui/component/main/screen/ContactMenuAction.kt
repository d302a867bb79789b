/*
 * Click handler for a contact's menu. Every mode first closes the menu through the shared menuOpen
 * state. Mode 0 then sends an "add" request for the user's code, and mode 1 sends "delete".
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.UserContactManagementRequest
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.requestContactCategoryChange

class ContactMenuAction(
    private val viewModel: MainViewModel,
    private val user: User,
    private val menuOpen: MutableState<Boolean>,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        // Any mode other than 0 or 1, including negative values, asks the view model for a
        // category change of this user.
        when (mode) {
            0 -> {
                    menuOpen.value = false
                    viewModel.sendContactRequest(
                        UserContactManagementRequest(
                            command = "add",
                            userCode = user.userCode,
                        ),
                    )
                }

            1 -> {
                    menuOpen.value = false
                    viewModel.sendContactRequest(
                        UserContactManagementRequest(
                            command = "delete",
                            userCode = user.userCode,
                        ),
                    )
                }

            else -> {
                    menuOpen.value = false
                    viewModel.requestContactCategoryChange(user)
                }
        }
    }
}
