/*
 * Collects a user-by-code lookup and stores a successful user in the shared Ref, so the caller can
 * read it after collection ends.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.ResultState
import com.dalbenex.eltatec.data.model.User
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// 질의 응답 수신
class UserByCodeCollector(
    private val userRef: Ref.ObjectRef<User?>,
    private val viewModel: MainViewModel
) : FlowCollector<ResultState<User>> {
    override suspend fun emit(value: ResultState<User>) {
        when (value) {
            is ResultState.Success -> {
                userRef.element = value.data
            }

            else -> {
                // Other failures leave the Ref unchanged; only user-not-found forces logout.
                if (value.errorCode == R.string.user_not_found) {
                    viewModel._logout.value = true
                }
            }
        }
    }
}
