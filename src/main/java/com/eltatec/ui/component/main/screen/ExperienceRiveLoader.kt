package com.eltatec.ui.component.main.screen

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the Rive files of the experience map annotations in [scope], one load per URL: a URL
 * warmed or loaded again reuses the pending or finished download. A failed download is dropped so
 * the next request fetches it again.
 */
class ExperienceRiveLoader(private val scope: CoroutineScope) {
    val deferredByUrl = mutableMapOf<String, Deferred<ByteArray>>()

    private val client by lazy { OkHttpClient() }

    /** Starts the download of [url] if it is not already pending or done. */
    fun warm(url: String) {
        deferredByUrl.getOrPut(url) { scope.async(Dispatchers.IO) { fetch(url) } }
    }

    /** The bytes of [url], downloading them first when needed. */
    suspend fun loadBytes(url: String): ByteArray {
        warm(url)
        val deferred = deferredByUrl.getValue(url)
        return try {
            deferred.await()
        } catch (e: Exception) {
            if (deferredByUrl[url] === deferred) deferredByUrl.remove(url)
            throw e
        }
    }

    /** Cancels every pending download and forgets the finished ones. */
    fun release() {
        deferredByUrl.values.forEach { it.cancel() }
        deferredByUrl.clear()
    }

    private fun fetch(url: String): ByteArray =
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Rive response ${response.code}")
            response.body?.bytes() ?: throw IOException("Empty Rive file")
        }
}
