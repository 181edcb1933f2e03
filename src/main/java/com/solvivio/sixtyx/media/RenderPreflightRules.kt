package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.domain.OutputSizeEstimator

/** Decides whether a render may start; the failure codes are the ones ExportScreen explains. */
internal object RenderPreflightRules {
    const val SOURCE_UNREADABLE = "SOURCE_UNREADABLE"
    const val INSUFFICIENT_STORAGE = "INSUFFICIENT_STORAGE"
    const val UNSUPPORTED_RESOLUTION = "UNSUPPORTED_RESOLUTION"
    const val UNSUPPORTED_ENCODING_SETTING = "UNSUPPORTED_ENCODING_SETTING"

    /** Estimated size of the output, end card included. */
    fun requiredBytes(spec: CompositionSpec): Long =
        OutputSizeEstimator.estimateBytes(
            durationMs = spec.totalDurationMs,
            videoBitrate = spec.videoBitrate,
            audioBitrate = spec.audioBitrate,
        )

    /** Null when the render may start; unreadable sources come first, then space, then encoder. */
    fun failureCode(
        sourceReadable: Boolean,
        availableBytes: Long,
        requiredBytes: Long,
        encoderSupport: EncoderSupport,
    ): String? = when {
        !sourceReadable -> SOURCE_UNREADABLE
        availableBytes < requiredBytes -> INSUFFICIENT_STORAGE
        encoderSupport == EncoderSupport.UNSUPPORTED_RESOLUTION -> UNSUPPORTED_RESOLUTION
        encoderSupport == EncoderSupport.UNSUPPORTED_ENCODING_SETTING -> UNSUPPORTED_ENCODING_SETTING
        else -> null
    }
}
