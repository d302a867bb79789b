/*
 * Uploads one picked image as a multipart form part named "file" and feeds the repository's upload
 * flow to an AvatarUploadCollector. It does this only while the ticket it was built with is still
 * current for the model.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.utils.EspressoIdlingResource
import com.dalbenex.eltatec.utils.SelectedMediaFile
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull

internal class AvatarUploadFileHandler(
    private val model: MainViewModel,
    private val ticket: MediaSelections.Ticket,
    private val onSuccess: (String) -> Unit
) {
    suspend operator fun invoke(file: SelectedMediaFile) {
        if (!model.isTicketCurrent(ticket)) return
        // A null or unparseable MIME type gives a request body with no media type.
        val requestBody = file.file.asRequestBody(file.mimeType?.toMediaTypeOrNull())
        val filePart = MultipartBody.Part.createFormData("file", file.file.name, requestBody)

        // Acquire is paired with the release in finally, so the idling count is restored even if
        // collecting throws or is cancelled.
        EspressoIdlingResource.acquire()
        try {
            model.mainRepository.uploadAvatarFile(filePart).collect(
                AvatarUploadCollector(model, ticket, onSuccess, file)
            )
        } finally {
            EspressoIdlingResource.release()
        }
    }
}
