package com.solvivio.sixtyx.media

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.solvivio.sixtyx.BuildConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hands a finished video to the user: copies it into a picked document, or gives a shareable uri.
 */
class OutputPublisher(private val context: Context) {

    /**
     * Copies [file] into the document at [uri], reporting bytes copied and the file's total size.
     * Failures come back in the Result.
     */
    suspend fun copyToDocument(
        file: File,
        uri: Uri,
        onProgress: (copied: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val total = file.length()
            val output = checkNotNull(context.contentResolver.openOutputStream(uri)) {
                "Could not open $uri"
            }
            output.use { target ->
                file.inputStream().use { source ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copied = 0L
                    onProgress(copied, total)
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        target.write(buffer, 0, read)
                        copied += read
                        onProgress(copied, total)
                    }
                }
            }
        }
    }

    /** A content uri for [file] through the app's FileProvider, for the share chooser. */
    fun shareUri(file: File): Uri =
        FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.fileprovider", file)
}
