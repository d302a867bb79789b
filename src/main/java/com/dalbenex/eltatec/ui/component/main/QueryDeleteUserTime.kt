/*
 * Runs the delete-user-time query, feeding every emitted state to a generation-checked collector.
 */
package com.dalbenex.eltatec.ui.component.main

internal suspend fun MainViewModel.queryDeleteUserTime(generation: Long, account: String) {
    mainRepository.queryDeleteUserTime().collect(queryDeleteUserTimeCollector(generation, account))
}
