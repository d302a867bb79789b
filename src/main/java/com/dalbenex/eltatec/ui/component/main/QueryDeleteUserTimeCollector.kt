/*
 * Builds the collector for the delete-user-time query: a success stores its string in
 * deleteUserTimeFlow, with a null payload becoming an empty string, and an empty-token error sets
 * _logout.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.ResultState
import kotlinx.coroutines.flow.FlowCollector

internal fun MainViewModel.queryDeleteUserTimeCollector(generation: Long, account: String) =
    FlowCollector<ResultState<*>> { state ->
        // Ignore results of an outdated query or of another user.
        if (generation != deleteUserGeneration || account != observableUser.userCode) return@FlowCollector
        if (state is ResultState.Success<*>) deleteUserTimeFlow.value = (state.data as String?) ?: ""
        else if (state.errorCode == R.string.message_error_token_empty) _logout.value = true
    }
