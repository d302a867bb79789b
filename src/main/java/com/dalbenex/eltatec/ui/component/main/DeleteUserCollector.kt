/*
 * Handles the result of deleting the user for one account and user code, and drops it if the view
 * model has since switched account or user. On success it marks deletion pending, shows a
 * confirmation and then collects the delete-time query; user-not-found logs out, and other
 * failures show a message.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.ResultState
import kotlinx.coroutines.flow.FlowCollector

// 질의 응답 수신
class DeleteUserCollector(
    private val accountId: Long,
    private val viewModel: MainViewModel,
    private val userCode: String
) : FlowCollector<ResultState<Boolean>> {
    override suspend fun emit(value: ResultState<Boolean>) {
        onDeleteResult(value)
    }

    private suspend fun onDeleteResult(state: ResultState<Boolean>) {
        // Results that arrive after an account switch are ignored.
        if (accountId != viewModel.currentAccountId.toLong()) {
            return
        }
        val currentCode = viewModel.observableUser.userCode
        if (userCode != currentCode) {
            return
        }
        // A Success carrying false is not treated as success and falls through to the error path.
        if (state is ResultState.Success && state.data == true) {
            viewModel.accountDeletionState.value = "pending"
            viewModel.showMessage(R.string.delete_user_ok)
            viewModel.mainRepository
                .queryDeleteUserTime()
                .collect(
                    viewModel.queryDeleteUserTimeCollector(
                        generation = accountId,
                        account = userCode
                    )
                )
            return
        }
        val errorCode = state.errorCode
        if (errorCode == R.string.user_not_found) {
            viewModel._logout.value = true
            return
        }
        // A null error code falls back to the generic failure text.
        viewModel.showMessage(errorCode ?: R.string.delete_user_failed)
    }

}
