/*
 * Implements UriAccessManager over a ContentResolver and returns every outcome as a Result.
 * persistRead tries to keep a lasting read grant. When the provider refuses with a security or
 * unsupported-operation error, it instead checks that the URI opens. releaseRead gives up a grant
 * only when a matching read grant is held.
 */
package com.solvivio.sixtyx.media

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri

internal class AndroidUriAccessManager(
    private val contentResolver: ContentResolver,
) : UriAccessManager {

    override fun persistRead(uri: String): Result<Unit> {
        val parsed = Uri.parse(uri)
        return runCatching {
            contentResolver.takePersistableUriPermission(
                parsed,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }.recoverCatching { error ->
            if (
                error !is SecurityException &&
                    error !is UnsupportedOperationException
            ) {
                // Any other error stays the Result failure, so only a refused grant triggers the
                // fallback.
                throw error
            }
            // The descriptor is opened and closed at once to prove the URI is readable without
            // keeping a grant; a null descriptor becomes the failure.
            contentResolver.openAssetFileDescriptor(parsed, "r")
                ?.use { } ?: throw IllegalArgumentException("URI is not readable")
        }
    }

    override fun releaseRead(uri: String): Result<Unit> = runCatching {
        val parsed = Uri.parse(uri)
        // Releasing only a grant that is listed avoids asking the resolver to drop a permission
        // that was never taken.
        val isPersisted = contentResolver.persistedUriPermissions.any {
            it.uri == parsed && it.isReadPermission
        }
        if (isPersisted) {
            contentResolver.releasePersistableUriPermission(
                parsed,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
    }
}
