/*
 * Declares suspending lookups for media details and display names, each returned as a Result.
 */
package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.domain.SourceKind

interface MediaInspector {
    suspend fun inspect(uri: String, kind: SourceKind): Result<InspectedMedia>
    suspend fun resolveDisplayName(uri: String): Result<String>
}
