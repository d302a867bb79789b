/*
 * Copies content-URI data into a named cache file, and deletes files or directory trees by path.
 * copyUriToCacheFile picks an extension from the MIME type, then a platform lookup, then the
 * display name, and streams the bytes into the cache file, returning null on I/O failure.
 * deleteDirectory removes children depth-first and then the directory itself, and deletePath sends
 * a path either to a plain delete or to deleteDirectory.
 */
package com.dalbenex.eltatec.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

fun copyUriToCacheFile(context: Context, uri: Uri, fileId: String): File? {
    // 1. 获取 ContentResolver
    val contentResolver = context.contentResolver ?: return null

    // 2. 根据 MIME 类型确定扩展名
    val mimeType = contentResolver.getType(uri)
    // These are prefix matches, so a type with parameters such as image/jpeg;x=1 still maps to
    // jpg, and the listed types take priority over the platform map.
    val extension = when {
        mimeType?.startsWith("image/jpeg") == true -> "jpg"
        mimeType?.startsWith("image/png") == true -> "png"
        mimeType?.startsWith("image/gif") == true -> "gif"
        mimeType?.startsWith("image/webp") == true -> "webp"
        mimeType?.startsWith("image/heic") == true -> "heic"
        mimeType?.startsWith("image/heif") == true -> "heif"
        mimeType?.startsWith("video/mp4") == true -> "mp4"
        mimeType?.startsWith("video/quicktime") == true -> "mov"
        mimeType?.startsWith("video/x-msvideo") == true -> "avi"
        mimeType?.startsWith("video/x-matroska") == true -> "mkv"
        mimeType?.startsWith("video/webm") == true -> "webm"
        mimeType?.startsWith("video/3gpp") == true -> "3gp"
        mimeType?.startsWith("audio/mpeg") == true -> "mp3"
        mimeType?.startsWith("audio/wav") == true -> "wav"
        mimeType?.startsWith("audio/aac") == true -> "aac"
        mimeType?.startsWith("audio/ogg") == true -> "ogg"
        else -> {
            // 尝试从 MIME 类型推断文件扩展名
            val extensionFromUri = mimeType?.let {
                MimeTypeMap.getSingleton().getExtensionFromMimeType(it)
            }
            if (extensionFromUri != null) {
                extensionFromUri // 已经是不带点的扩展名
            } else {
                // 最后尝试从 DISPLAY_NAME 字段提取
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (nameIndex >= 0) {
                            val displayName = cursor.getString(nameIndex)
                            val dotIndex = displayName.lastIndexOf('.')
                            // dotIndex > 0 skips names that begin with a dot: clip.MOV gives mov,
                            // while .hidden or notes give tmp.
                            if (dotIndex > 0) {
                                displayName.substring(dotIndex + 1).lowercase()
                            } else "tmp"
                        } else "tmp"
                    } else "tmp"
                } ?: "tmp"
            }
        }
    }

    // 3. 创建临时文件
    val tempFile = File(context.cacheDir, "temp_file$fileId.$extension")

    // The output name is temp_file + fileId + extension, so fileId 42 with png gives
    // temp_file42.png in cacheDir, and an existing file with that name is overwritten.
    try {
        // 4. 从 URI 读取并写入文件
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(tempFile).use { output ->
                input.copyTo(output)
            }
        } ?: return null // openInputStream 返回 null

        return tempFile // 成功，返回文件
    } catch (e: Exception) {
        // The partly written file is removed on any exception, but only an IOException becomes
        // null; other exceptions propagate.
        tempFile.delete() // 失败时清理不完整文件
        if (e is IOException) return null // 返回 null 表示失败
        throw e // 重新抛出其他异常
    }
}

/**
 * Returns false if the path is missing or is not a directory. Otherwise it deletes children
 * depth-first and stops at the first failure, so entries already deleted stay deleted.
 */
fun deleteDirectory(directoryPath: String): Boolean {
	var files: Array<out File>?
	val dirFlag: Boolean
    dirFlag = if (directoryPath.endsWith(File.separator)) {
		false
    } else {
		false
	}
	val dir = File(directoryPath)
	if (!dir.exists() || !dir.isDirectory) {
		return false
	}
	var flag = true
	//删除文件夹下的所有文件(包括子目录)
	files = dir.listFiles()
	// A null listing is treated as empty, so deleting the directory itself is still attempted.
	if (files != null) {
		for (fileIndex in files.indices) {
			//删除子文件
			if (files[fileIndex].isFile) {
				var fileIndexPath = files[fileIndex].absolutePath
				val file = File(fileIndexPath)
				flag = if (file.isFile && file.exists()) {
					file.delete()
				} else {
					false
				}
				if (!flag) {
					break
				}
			} else {
				//删除子目录
				var fileIndexPath = files[fileIndex].absolutePath
				flag = deleteDirectory(fileIndexPath)
				if (!flag) {
					break
				}
			}
		}
	}
	// The directory is removed only when every child deletion succeeded, because File.delete fails
	// on a non-empty directory.
	if (!flag) {
		return false
	}
	//删除当前目录
	return dir.delete()
}
/**
 * Missing paths are ignored and no result is returned, so the caller cannot see a failed delete.
 */
fun deletePath(filePath: String) {
	var file = File(filePath)
	if (!file.exists()) {
		return
	}
	if (file.isFile) {
		val singleFile = File(filePath)
		if (singleFile.isFile && singleFile.exists()) {
			singleFile.delete()
		}
	} else {
		deleteDirectory(filePath)
	}
}
