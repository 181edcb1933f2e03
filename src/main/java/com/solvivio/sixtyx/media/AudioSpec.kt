/*
 * Names one soundtrack by URI and whether it repeats.
 */
package com.solvivio.sixtyx.media

data class AudioSpec(val uri: String, val loop: Boolean)
