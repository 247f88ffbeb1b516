package com.quavidor.saathi.ui.activity

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Copies a picked or captured image into the app's cache so that it can be handed on as a plain
 * File (HomeActivity compresses the copy and gives its file uri back to the page).
 */
object FileUtil {

    private const val DEFAULT_NAME = "image"
    private const val MAX_NAME_LENGTH = 100
    private val UNSAFE_CHARS = Regex("[^A-Za-z0-9._-]")

    /**
     * Copies what [uri] points at into a new temp file in cacheDir. A "file:" uri (or one without
     * a scheme) is read from its path, anything else through the ContentResolver. The copy keeps
     * the source's file name and extension where they are known; File.createTempFile adds digits
     * to the name so that two picks never share a file.
     *
     * Throws IOException when the source cannot be opened or read, or the copy cannot be written;
     * a half-written copy is deleted first.
     */
    @Throws(IOException::class)
    fun from(context: Context, uri: Uri): File {
        val fileName = getFileName(context, uri)
        val (name, extension) = splitFileName(fileName)
        val suffix = if (extension.isNotEmpty()) {
            "." + extension.replace(UNSAFE_CHARS, "_").take(MAX_NAME_LENGTH)
        } else {
            extensionForType(context, uri)?.let { ".$it" } ?: ""
        }

        openInputStream(context, uri).use { source ->
            val tempFile = File.createTempFile(prefixFor(name), suffix, context.cacheDir)
            try {
                tempFile.outputStream().use { target ->
                    source.copyTo(target)
                }
            } catch (e: IOException) {
                tempFile.delete()
                throw e
            }
            return tempFile
        }
    }

    @Throws(IOException::class)
    private fun openInputStream(context: Context, uri: Uri): InputStream {
        val scheme = uri.scheme
        if (scheme == null || scheme == ContentResolver.SCHEME_FILE) {
            val path = uri.path
            if (path.isNullOrEmpty()) {
                throw IOException("No file path in $uri")
            }
            // FileInputStream throws FileNotFoundException (an IOException) for a missing file
            return FileInputStream(File(path))
        }
        try {
            return context.contentResolver.openInputStream(uri)
                ?: throw IOException("Unable to open $uri")
        } catch (e: SecurityException) {
            // A provider that refuses access is reported the same way as an unreadable file
            throw IOException("No permission to read $uri", e)
        }
    }

    /**
     * The display name the provider reports for a content uri, else the uri's last path segment.
     */
    private fun getFileName(context: Context, uri: Uri): String {
        var result: String? = null
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            try {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            if (index >= 0) {
                                result = cursor.getString(index)
                            }
                        }
                    }
            } catch (e: Exception) {
                // Not every provider answers queries; the path is used instead
            }
        }
        if (result.isNullOrEmpty()) {
            result = uri.lastPathSegment
        }
        // Only the last component is kept, so a name can never point outside cacheDir
        return result?.substringAfterLast('/').orEmpty()
    }

    private fun splitFileName(fileName: String): Pair<String, String> {
        val dot = fileName.lastIndexOf('.')
        return if (dot > 0 && dot < fileName.length - 1) {
            Pair(fileName.substring(0, dot), fileName.substring(dot + 1))
        } else {
            Pair(fileName, "")
        }
    }

    private fun extensionForType(context: Context, uri: Uri): String? {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            return null
        }
        val type = try {
            context.contentResolver.getType(uri)
        } catch (e: Exception) {
            null
        }
        return type?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
    }

    /**
     * File.createTempFile needs a prefix of at least three characters.
     */
    private fun prefixFor(name: String): String {
        val cleaned = name.replace(UNSAFE_CHARS, "_").take(MAX_NAME_LENGTH)
        val prefix = if (cleaned.isEmpty()) DEFAULT_NAME else cleaned
        return if (prefix.length < 3) prefix + "_" + DEFAULT_NAME else prefix + "_"
    }
}
