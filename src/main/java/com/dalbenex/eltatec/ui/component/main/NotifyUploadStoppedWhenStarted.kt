/*
 * Waits until the process lifecycle is at least started, then shows the upload-stopped message
 * only if the session generation still equals accountId.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.withStarted
import com.dalbenex.eltatec.R

internal suspend fun MainViewModel.notifyUploadStoppedWhenStarted(accountId: Long) {
    ProcessLifecycleOwner.get().lifecycle.withStarted {
        if (accountId == unifiedContentService.sessionGeneration) {
            showMessage(R.string.message_upload_stopped)
        }
    }
}
