package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.MediaSelections
import com.dalbenex.eltatec.ui.component.main.isTicketCurrent

/** Tells whether a media picker's [ticket] still holds its slot for the current user and target. */
internal class MediaTicketCallback(
    private val viewModel: MainViewModel,
    private val ticket: MediaSelections.Ticket,
    private val kind: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = viewModel.isTicketCurrent(ticket)
}
