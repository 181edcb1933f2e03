/*
 * Takes and releases persisted read access to URI strings, each call returning a Result.
 */
package com.solvivio.sixtyx.media

interface UriAccessManager {
    fun persistRead(uri: String): Result<Unit>
    fun releaseRead(uri: String): Result<Unit>
}
