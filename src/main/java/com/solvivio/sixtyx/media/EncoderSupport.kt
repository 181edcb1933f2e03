/*
 * Whether the encoder accepts the settings, or which kind it rejects.
 */
package com.solvivio.sixtyx.media

internal enum class EncoderSupport {
    SUPPORTED,
    UNSUPPORTED_RESOLUTION,
    UNSUPPORTED_ENCODING_SETTING,
}
