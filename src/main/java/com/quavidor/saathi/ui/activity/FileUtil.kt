package com.quavidor.saathi.ui.activity

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Copies a picked or captured image into the app's cache so that it can be handed on as a File.
 */
object FileUtil {

    /**
     * Copies what [uri] points at ("file:" or "content:") into a new temp file in cacheDir,
     * keeping its extension; throws IOException when it cannot be read.
     */
    @Throws(IOException::class)
    fun from(context: Context, uri: Uri): File {
        // A Uri with no scheme is treated as a plain file path, the same as "file:".
        val input = if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            FileInputStream(File(uri.path ?: throw IOException("No file path in $uri")))
        } else {
            context.contentResolver.openInputStream(uri) ?: throw IOException("Unable to open $uri")
        }
        // "photo.jpg" gives "jpg". A segment with no dot gives "", and createTempFile then falls
        // back to its default ".tmp" suffix.
        val extension = uri.lastPathSegment?.substringAfterLast('.', "")
        val file = File.createTempFile("image_", if (extension.isNullOrEmpty()) null else ".$extension", context.cacheDir)
        // Both streams are closed even if the copy fails. In that case the partly written temp
        // file stays in cacheDir.
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file
    }
}
