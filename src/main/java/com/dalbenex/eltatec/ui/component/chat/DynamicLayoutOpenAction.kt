/*
 * Click action that parses a message's content as JSON into a DynamicLayout with Gson and asks
 * MainViewModel to open it.
 */
package com.dalbenex.eltatec.ui.component.chat

import com.google.gson.Gson
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.ui.component.main.MainViewModel

internal class DynamicLayoutOpenAction(
    private val message: Message,
    private val mainViewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        // Empty content opens nothing.
        if (message.content.isEmpty()) return
        val gson = Gson()
        val layout = gson.fromJson(message.content, DynamicLayout::class.java)
        mainViewModel.openLayout(layout)
    }
}
