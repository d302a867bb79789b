/*
 * Acts only on a user-not-found error by setting the logout flag; every other result, including
 * success, is ignored.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.ResultState
import kotlinx.coroutines.flow.FlowCollector

// 질의 응답 수신
class LogoutCollector(
    private val viewModel: MainViewModel
) : FlowCollector<ResultState<*>> {
    override suspend fun emit(value: ResultState<*>) {
        if (value.errorCode == R.string.user_not_found) {
            viewModel._logout.value = true
        }
    }
}
