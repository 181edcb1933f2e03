/*
 * Reads metadata for content URIs on a background dispatcher: a display name from the provider,
 * with fallbacks, plus size and rotation. Images and captured frames use a bounds-only bitmap
 * decode and the EXIF orientation tag, while videos use MediaMetadataRetriever. Errors inside
 * inspect come back as a failed Result from runCatching, not as a thrown exception.
 * exifRotationDegrees turns EXIF orientation tags into clockwise degrees for the image path.
 */
package com.solvivio.sixtyx.media

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import com.solvivio.sixtyx.domain.SourceKind
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidMediaInspector(
    private val contentResolver: ContentResolver,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : MediaInspector {
    /**
     * The name is looked up first and never fails on its own, so a failure here comes from opening
     * or reading the media itself.
     */
    override suspend fun inspect(uri: String, kind: SourceKind): Result<InspectedMedia> = withContext(ioDispatcher) {
        runCatching {
            val parsed = Uri.parse(uri)
            val displayName = queryDisplayName(parsed)
            when (kind) {
                SourceKind.IMAGE,
                SourceKind.CAPTURED_FRAME -> inspectImage(parsed, displayName)
                SourceKind.VIDEO -> inspectVideo(parsed, displayName)
            }
        }
    }

    override suspend fun resolveDisplayName(uri: String): Result<String> = withContext(ioDispatcher) {
        runCatching { queryDisplayName(Uri.parse(uri)) }
    }

    /**
     * Tries the provider's DISPLAY_NAME, then the decoded last path segment, then the literal
     * "media", treating blank values and a throwing query as missing; for example, a path ending
     * in My%20Clip.mp4 with no name row gives "My Clip.mp4".
     */
    private fun queryDisplayName(uri: Uri): String {
        return runCatching {
            contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // A column index of -1 means the provider lacks the column, and an empty cursor
                // fails moveToFirst; both fall through to the path fallback.
                if (index >= 0 && cursor.moveToFirst()) {
                    cursor.getString(index)
                } else {
                    null
                }
            }
        }.getOrNull()
            ?.takeIf(String::isNotBlank)
            ?: uri.lastPathSegment?.let(Uri::decode)?.takeIf(String::isNotBlank)
            ?: "media"
    }

    private fun inspectImage(uri: Uri, displayName: String): InspectedMedia {
        // With inJustDecodeBounds set, the decode only fills outWidth and outHeight without
        // allocating pixels, which is why its return value is ignored.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val rotation = contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
            BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, bounds)
            // An image with no orientation tag reads as ORIENTATION_UNDEFINED, which maps to 0
            // degrees.
            ExifInterface(descriptor.fileDescriptor)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                .let(::exifRotationDegrees)
        } ?: throw IllegalArgumentException("Could not open image")
        // A file that opens but cannot be decoded leaves non-positive dimensions, so this check
        // throws and inspect reports a failure.
        check(bounds.outWidth > 0 && bounds.outHeight > 0) { "Could not read image dimensions" }
        return InspectedMedia(
            displayName = displayName,
            durationMs = null,
            width = bounds.outWidth,
            height = bounds.outHeight,
            rotationDegrees = rotation,
        )
    }

    private fun inspectVideo(uri: Uri, displayName: String): InspectedMedia {
        val retriever = MediaMetadataRetriever()
        // The finally block releases the retriever even when opening the file or setDataSource
        // throws.
        return try {
            contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                retriever.setDataSource(descriptor.fileDescriptor)
                // Missing or non-numeric metadata becomes null rather than an error, so a video
                // can succeed with a null duration, size or rotation.
                InspectedMedia(
                    displayName = displayName,
                    durationMs = retriever.longMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION),
                    width = retriever.intMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                    height = retriever.intMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                    rotationDegrees = retriever.intMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION),
                )
            } ?: throw IllegalArgumentException("Could not open video")
        } finally {
            retriever.release()
        }
    }

    /**
     * Absent keys and strings that do not parse both become null.
     */
    private fun MediaMetadataRetriever.longMetadata(key: Int): Long? =
        extractMetadata(key)?.toLongOrNull()

    private fun MediaMetadataRetriever.intMetadata(key: Int): Int? =
        extractMetadata(key)?.toIntOrNull()
}

/**
 * Clockwise degrees that an EXIF orientation asks for; mirrored orientations take the rotation
 * of their turn, and undefined or normal ones give 0.
 */
internal fun exifRotationDegrees(orientation: Int): Int = when (orientation) {
    ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSVERSE -> 90
    // A vertical flip equals a 180-degree turn plus a horizontal mirror, so it reports 180.
    ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
    ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSPOSE -> 270
    else -> 0
}
