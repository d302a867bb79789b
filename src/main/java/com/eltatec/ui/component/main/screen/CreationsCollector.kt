/*
 * Collects nullable date strings from a flow, parses each with ContentBusinessTime, and sets the
 * main view model's own-posts ribbon date, so null clears it.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.utils.ContentBusinessTime
import kotlinx.coroutines.flow.FlowCollector

internal class CreationsCollector(private val viewModel: MainViewModel) :
    FlowCollector<String?> {
    override suspend fun emit(value: String?) =
        viewModel.setOwnPostsRibbonDate(value?.let { ContentBusinessTime.parseDate(it) })
}
