// Stand-in for the platform's media store provider (MediaStore.AUTHORITY), which Robolectric does
// not have. A row inserted into a collection gets the next id and a file of its own; update changes
// a row's values, delete removes the row and its file, and openFile opens the row's file.
package com.dalbenex.eltatec.stub.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaStoreStandIn : ContentProvider() {
    class Item(val values: ContentValues, val file: File)

    val items = ConcurrentHashMap<Long, Item>()
    private val ids = AtomicLong()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ids.incrementAndGet()
        items[id] = Item(ContentValues(values ?: ContentValues()), File.createTempFile("media-$id-", null, context!!.cacheDir))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val item = items[ContentUris.parseId(uri)] ?: return 0
        values?.let(item.values::putAll)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val item = items.remove(ContentUris.parseId(uri)) ?: return 0
        item.file.delete()
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val item = items[ContentUris.parseId(uri)] ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = items[ContentUris.parseId(uri)]?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
}
