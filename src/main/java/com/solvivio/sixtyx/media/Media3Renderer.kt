/*
 * Checks a composition's sources, free space and device encoders, then exports it to an H.264/AAC
 * file with a Media3 Transformer, reporting progress and honouring cancellation. render runs the
 * preflight and destination clean-up on the I/O dispatcher. export then runs awaitExport on the
 * main thread and polls the transformer for progress alongside it. awaitExport turns the
 * transformer's listener callbacks into one RenderResult through finish, which ignores every call
 * after the first. The three volatile fields are shared with cancel, which may run on any thread:
 * the flag covers the stages before a transformer exists, and the action covers the running
 * export.
 */
package com.solvivio.sixtyx.media

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.TransformationRequest
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Renders a [CompositionSpec] to a file with a Media3 Transformer. */
class Media3Renderer(
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : MediaRenderer {
    /**
     * Set only while an export is registered; it is read by the progress poller and by render's
     * finally block, which may run on other threads.
     */
    @Volatile
    private var activeTransformer: Transformer? = null

    /**
     * Stops the running export; cancel captures it at call time and runs it on the main looper. It
     * is null before a transformer is registered and after that export finishes.
     */
    @Volatile
    private var explicitCancelAction: (() -> Unit)? = null

    /**
     * Records a cancel that arrives before any transformer exists; render and awaitExport check it
     * at each stage boundary.
     */
    @Volatile
    private var cancelRequested = false

    private val applicationContext = context.applicationContext
    private val contentResolver = applicationContext.contentResolver
    /**
     * Cancel actions and cancellation clean-up are posted here, so they run on the same thread as
     * the transformer callbacks and the finished flag.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override suspend fun render(
        spec: CompositionSpec,
        destination: File,
        onProgress: (Int) -> Unit,
    ): RenderResult {
        // Drops any stale request left by an earlier render; a cancel arriving from now on is seen
        // at the next check.
        cancelRequested = false
        try {
            // Yields null when every check passes, otherwise the Failure that is returned as is.
            val preflightFailure = withContext(ioDispatcher) { preflight(spec, destination) }
            // A cancel made during preflight wins over its result, even over a failure.
            if (cancelRequested) {
                destination.delete()
                return RenderResult.Cancelled
            }
            if (preflightFailure != null) return preflightFailure
            val destinationFailure = withContext(ioDispatcher) {
                // An existing file is removed first; if it cannot be removed, the render fails
                // with DESTINATION_UNWRITABLE before anything is exported.
                if (destination.exists() && !destination.delete()) {
                    return@withContext RenderResult.Failure(
                        code = "DESTINATION_UNWRITABLE",
                        cause = IllegalStateException("Could not replace ${destination.absolutePath}"),
                    )
                }
                null
            }
            // A cancel that arrived during the delete is honoured before any transformer is built.
            if (cancelRequested) {
                destination.delete()
                return RenderResult.Cancelled
            }
            if (destinationFailure != null) return destinationFailure

            val composition = Media3CompositionFactory.create(spec)
            return export(spec, composition, destination, onProgress)
        } finally {
            // A pending cancel is only kept while a transformer is still registered.
            if (activeTransformer == null) cancelRequested = false
        }
    }

    /**
     * Works in two ways: the flag stops render at its next checkpoint, and the action captured
     * now, if any, is run on the main looper to stop a running transformer. If no export is
     * registered yet, the posted block does nothing and only the flag takes effect.
     */
    override fun cancel() {
        cancelRequested = true
        val cancelAction = explicitCancelAction
        mainHandler.post { cancelAction?.invoke() }
    }

    private suspend fun export(
        spec: CompositionSpec,
        composition: Composition,
        destination: File,
        onProgress: (Int) -> Unit,
    ): RenderResult = coroutineScope {
        // Progress is reported in tenths of a percent, from 0 to 1000.
        onProgress(0)
        // The transformer is built with the main looper and is used from that thread;
        // Main.immediate skips a re-dispatch when the caller is already there.
        val transformerResult = async(Dispatchers.Main.immediate) {
            awaitExport(spec, composition, destination)
        }
        val progressPoller = launch(Dispatchers.Main.immediate) {
            val holder = ProgressHolder()
            // The loop ends once the export finishes; until awaitExport registers its transformer,
            // each pass just waits.
            while (transformerResult.isActive) {
                delay(PROGRESS_POLL_INTERVAL_MS)
                val transformer = activeTransformer ?: continue
                if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                    // Media3 reports whole percents, which are clamped and scaled by ten: 37
                    // percent becomes 370.
                    onProgress(holder.progress.coerceIn(0, 100) * 10)
                }
            }
        }
        try {
            // Only a Success is topped up to 1000; a failure or cancellation leaves the last
            // polled value.
            transformerResult.await().also { result ->
                if (result is RenderResult.Success) onProgress(1000)
            }
        } finally {
            // The poller is cancelled even when awaiting throws, because coroutineScope cannot
            // return while a child is still running.
            progressPoller.cancelAndJoin()
        }
    }

    private suspend fun awaitExport(
        spec: CompositionSpec,
        composition: Composition,
        destination: File,
    ): RenderResult = suspendCancellableCoroutine { continuation ->
        lateinit var transformer: Transformer
        // A listener callback, the cancel action and the cancellation handler can race, but all
        // run on the main thread, so this plain flag is enough to let only the first result
        // through.
        var finished = false
        fun finish(result: RenderResult) {
            if (finished) return
            finished = true
            // The shared fields are cleared only while they still point at this transformer, so a
            // later render's registration is not wiped.
            val ownsRegistration = activeTransformer == transformer
            if (ownsRegistration) {
                activeTransformer = null
                explicitCancelAction = null
            }
            // Once the coroutine is cancelled the continuation is no longer active, and the result
            // is dropped.
            if (continuation.isActive) continuation.resume(result)
        }
        val encoderFactory = DefaultEncoderFactory.Builder(applicationContext)
            .setRequestedVideoEncoderSettings(
                VideoEncoderSettings.Builder()
                    .setBitrate(spec.videoBitrate)
                    .setiFrameIntervalSeconds(spec.keyFrameIntervalSeconds)
                    .build(),
            )
            .setRequestedAudioEncoderSettings(
                AudioEncoderSettings.Builder().setBitrate(spec.audioBitrate).build(),
            )
            // The requested encoder settings are used as given; no encoder fallback.
            .setEnableFallback(false)
            .build()
        val listener = object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                // A completed export still counts as a failure when the output file is missing or
                // empty.
                if (destination.isFile && destination.length() > 0L) {
                    finish(RenderResult.Success(destination))
                } else {
                    destination.delete()
                    finish(
                        RenderResult.Failure(
                            code = "EXPORT_FAILED",
                            cause = IllegalStateException(
                                "Transformer completed without an output file",
                            ),
                        ),
                    )
                }
            }

            override fun onError(
                composition: Composition,
                exportResult: ExportResult,
                exportException: ExportException,
            ) {
                destination.delete()
                finish(
                    RenderResult.Failure(
                        code = "EXPORT_FAILED",
                        cause = exportException,
                    ),
                )
            }

            override fun onFallbackApplied(
                composition: Composition,
                originalTransformationRequest: TransformationRequest,
                fallbackTransformationRequest: TransformationRequest,
            ) {
                // Fallback is disabled in the encoder factory, so any fallback Media3 still
                // proposes is treated as an unsupported setting: the export is stopped and its
                // partial file deleted.
                transformer.cancel()
                destination.delete()
                finish(
                    RenderResult.Failure(
                        code = RenderPreflightRules.UNSUPPORTED_ENCODING_SETTING,
                        cause = IllegalStateException(
                            "Media3 proposed an unapproved fallback: " + fallbackTransformationRequest,
                        ),
                    ),
                )
            }
        }
        // Output codecs are fixed at H.264 video and AAC audio, which are the AVC and AAC encoders
        // that preflight probes.
        transformer = Transformer.Builder(applicationContext)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setPortraitEncodingEnabled(true)
            .setEncoderFactory(encoderFactory)
            // Media3 confines its progress handler and listener callbacks to this looper.
            .setLooper(Looper.getMainLooper())
            .addListener(listener)
            .build()
        // The transformer is registered before the cancel check below, so any cancel landing from
        // here on finds the action.
        activeTransformer = transformer
        // A cancel posted before the export finished can run after it; the finished output stays.
        explicitCancelAction = cancel@{
            if (finished) return@cancel
            transformer.cancel()
            destination.delete()
            finish(RenderResult.Cancelled)
        }
        // Applies a cancel requested during preflight or destination clean-up: the action resumes
        // with Cancelled, and the export is never started.
        if (cancelRequested) {
            explicitCancelAction?.invoke()
            return@suspendCancellableCoroutine
        }
        // On coroutine cancellation finish cannot deliver a result, so this handler marks the
        // export finished, stops it and deletes the file directly on the main thread.
        continuation.invokeOnCancellation {
            mainHandler.post {
                if (!finished) {
                    finished = true
                    transformer.cancel()
                    destination.delete()
                    if (activeTransformer === transformer) {
                        activeTransformer = null
                        explicitCancelAction = null
                    }
                }
            }
        }
        try {
            // An exception thrown synchronously by start becomes EXPORT_FAILED instead of escaping
            // the coroutine.
            transformer.start(composition, destination.absolutePath)
        } catch (exception: RuntimeException) {
            destination.delete()
            finish(
                RenderResult.Failure(code = "EXPORT_FAILED", cause = exception),
            )
        }
    }

    /**
     * Makes sure the destination directory exists, checks the sources, measures free space and
     * probes encoders. RenderPreflightRules.failureCode then picks one code from these results, or
     * null when nothing fails.
     */
    private fun preflight(spec: CompositionSpec, destination: File): RenderResult.Failure? {
        // A path without a parent directory cannot be written.
        val parent = destination.absoluteFile.parentFile
            ?: return RenderResult.Failure(
                "DESTINATION_UNWRITABLE",
                IllegalArgumentException("Destination has no parent directory"),
            )
        if (!parent.isDirectory && !parent.mkdirs()) {
            return RenderResult.Failure(
                "DESTINATION_UNWRITABLE",
                IllegalStateException("Could not create ${parent.absolutePath}"),
            )
        }

        // Any exception from the source checks is kept as the cause of the Failure.
        val sourceFailure = runCatching { verifySources(spec) }.exceptionOrNull()
        val unsupportedCadence = sourceFailure is UnsupportedVideoCadenceException
        // A frame-rate mismatch still means the files could be read; it is reported as an
        // encoding-setting problem instead.
        val sourcesReadable = sourceFailure == null || unsupportedCadence
        val requiredBytes = RenderPreflightRules.requiredBytes(spec)
        val availableBytes = runCatching {
            // If StatFs throws for the directory, the destination is treated as unwritable.
            StatFs(parent.absolutePath).availableBytes
        }.getOrElse { return RenderResult.Failure("DESTINATION_UNWRITABLE", it) }
        // Encoders are probed only when the sources and free space both pass; otherwise SUPPORTED
        // is passed, so the encoder check adds no code of its own.
        val encoderSupport = if (sourcesReadable && availableBytes >= requiredBytes) {
            if (unsupportedCadence) {
                EncoderSupport.UNSUPPORTED_ENCODING_SETTING
            } else {
                queryEncoderSupport(spec)
            }
        } else {
            EncoderSupport.SUPPORTED
        }
        val code = RenderPreflightRules.failureCode(
            sourceReadable = sourcesReadable,
            availableBytes = availableBytes,
            requiredBytes = requiredBytes,
            encoderSupport = encoderSupport,
        ) ?: return null
        // sourceFailure is null when the code comes from free space or encoder support.
        return RenderResult.Failure(code, sourceFailure)
    }

    /**
     * The first failing source throws out of the loop. Videos get a frame-rate check, other
     * visuals only a readability check, and the soundtrack, if there is one, must contain an audio
     * track.
     */
    private fun verifySources(spec: CompositionSpec) {
        spec.visuals.forEach { visual ->
            val uri = Uri.parse(visual.uri)
            if (visual.kind == VisualClipKind.VIDEO) {
                verifyVideoCadence(uri, visual.speed, spec.fps)
            } else {
                reopen(uri)
            }
        }
        spec.audio?.let { verifySoundtrack(Uri.parse(it.uri)) }
    }

    /**
     * Reads the frame rate of the first video track and asks VideoCadenceRules whether that rate,
     * at the given speed, can supply the requested FPS; a missing rate is passed as null.
     */
    private fun verifyVideoCadence(uri: Uri, speed: Float, requestedFrameRate: Int) {
        val descriptor = contentResolver.openAssetFileDescriptor(uri, "r")
            ?: throw IllegalArgumentException("Could not open video $uri")
        // use closes the descriptor and the finally block releases the extractor, whatever is
        // thrown.
        descriptor.use { asset ->
            val extractor = MediaExtractor()
            try {
                extractor.setAssetDataSource(asset)
                val format = (0 until extractor.trackCount)
                    .map(extractor::getTrackFormat)
                    .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
                    ?: throw IllegalStateException("Video contains no readable video track")
                val frameRate = format.frameRateOrNull()
                if (!VideoCadenceRules.isSupported(
                        sourceFrameRate = frameRate,
                        speed = speed,
                        requestedFrameRate = requestedFrameRate,
                    )
                ) {
                    throw UnsupportedVideoCadenceException(
                        "Video $uri has source frame rate $frameRate; speed $speed cannot supply " +
                            "$requestedFrameRate FPS without duplicating frames",
                    )
                }
            } finally {
                extractor.release()
            }
        }
    }

    /**
     * For an opened descriptor the ?.use block yields Unit, so the elvis throw fires only when the
     * resolver returns null.
     */
    private fun reopen(uri: Uri) {
        contentResolver.openAssetFileDescriptor(uri, "r")
            ?.use { asset ->
                if (!asset.fileDescriptor.valid()) {
                    throw IllegalStateException("Invalid descriptor for $uri")
                }
            }
            ?: throw IllegalArgumentException("Could not open $uri")
    }

    /**
     * Follows the same open-and-release pattern as the video check, but only needs some track
     * whose MIME type starts with audio/.
     */
    private fun verifySoundtrack(uri: Uri) {
        val descriptor = contentResolver.openAssetFileDescriptor(uri, "r")
            ?: throw IllegalArgumentException("Could not open soundtrack $uri")
        descriptor.use { asset ->
            val extractor = MediaExtractor()
            try {
                extractor.setAssetDataSource(asset)
                val hasAudio = (0 until extractor.trackCount).any { index ->
                    extractor.getTrackFormat(index)
                        .getString(MediaFormat.KEY_MIME)
                        ?.startsWith("audio/") == true
                }
                if (!hasAudio) {
                    throw IllegalStateException("Soundtrack contains no readable audio track")
                }
            } finally {
                extractor.release()
            }
        }
    }

    private fun MediaExtractor.setAssetDataSource(asset: AssetFileDescriptor) {
        // An unknown declared length means the descriptor covers the whole file; otherwise only
        // declaredLength bytes starting at startOffset are read.
        if (asset.declaredLength == AssetFileDescriptor.UNKNOWN_LENGTH) {
            setDataSource(asset.fileDescriptor)
        } else {
            setDataSource(asset.fileDescriptor, asset.startOffset, asset.declaredLength)
        }
    }

    /**
     * The frame rate may be stored as a float or as an integer; MediaFormat throws when it is read
     * as the wrong type, so the integer read is tried second, and null results if both reads fail.
     */
    private fun MediaFormat.frameRateOrNull(): Float? {
        if (!containsKey(MediaFormat.KEY_FRAME_RATE)) return null
        return runCatching { getFloat(MediaFormat.KEY_FRAME_RATE) }
            .recoverCatching { getInteger(MediaFormat.KEY_FRAME_RATE).toFloat() }
            .getOrNull()
    }

    /**
     * Narrows the candidates in order, each stage with its own code: AVC encoders that fit the
     * size and frame rate, then those whose bitrate range holds the video bitrate and that
     * actually configure, then an AAC encoder for the audio bitrate when there is audio.
     */
    private fun queryEncoderSupport(spec: CompositionSpec): EncoderSupport {
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val encoders = codecList.codecInfos.filter { info ->
            info.isEncoder && info.supportedTypes.any {
                it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true)
            }
        }
        val resolutionCandidates = encoders.filter { codec ->
            runCatching {
                val capabilities = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    .videoCapabilities ?: return@runCatching false
                // The dimensions must be multiples of the encoder's alignment: with a
                // widthAlignment of 16, a width of 1280 passes and 1080 fails.
                spec.width % capabilities.widthAlignment == 0 &&
                    spec.height % capabilities.heightAlignment == 0 &&
                    capabilities.areSizeAndRateSupported(
                        spec.width,
                        spec.height,
                        spec.fps.toDouble(),
                    )
            }.getOrDefault(false)
        }
        // A resolution mismatch is reported before any bitrate check is made.
        if (resolutionCandidates.isEmpty()) return EncoderSupport.UNSUPPORTED_RESOLUTION

        val settingsCandidates = resolutionCandidates.filter { codec ->
            runCatching {
                val capabilities = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    .videoCapabilities ?: return@runCatching false
                capabilities.bitrateRange.contains(spec.videoBitrate)
            }.getOrDefault(false)
        }
        // none stops at the first codec that configures successfully.
        if (settingsCandidates.none { canConfigure(it, spec) }) {
            return EncoderSupport.UNSUPPORTED_ENCODING_SETTING
        }
        // Without a soundtrack, the audio bitrate is not checked.
        val supportedAudioBitrate = spec.audio == null || supportsAacBitrate(spec.audioBitrate)
        if (!supportedAudioBitrate) return EncoderSupport.UNSUPPORTED_ENCODING_SETTING
        return EncoderSupport.SUPPORTED
    }

    /**
     * Creates the named encoder and configures it for encoding with a surface-input format built
     * from the spec. It returns true only when configure succeeds; any exception gives false, and
     * a created codec is released either way.
     */
    private fun canConfigure(codecInfo: MediaCodecInfo, spec: CompositionSpec): Boolean =
        runCatching {
            val format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                spec.width,
                spec.height,
            ).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                )
                setInteger(MediaFormat.KEY_FRAME_RATE, spec.fps)
                setInteger(MediaFormat.KEY_BIT_RATE, spec.videoBitrate)
                setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, spec.keyFrameIntervalSeconds)
            }
            val codec = MediaCodec.createByCodecName(codecInfo.name)
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                true
            } finally {
                codec.release()
            }
        }.getOrDefault(false)

    /**
     * True when at least one AAC encoder's bitrate range contains the requested bitrate; any
     * exception while reading capabilities counts as unsupported.
     */
    private fun supportsAacBitrate(audioBitrate: Int): Boolean {
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        return codecList.codecInfos.any { codec ->
            codec.isEncoder &&
                codec.supportedTypes.any {
                    it.equals(MediaFormat.MIMETYPE_AUDIO_AAC, ignoreCase = true)
                } &&
                runCatching {
                    val capabilities = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC)
                        .audioCapabilities ?: return@runCatching false
                    capabilities.bitrateRange.contains(audioBitrate)
                }.getOrDefault(false)
        }
    }

    /**
     * A distinct type lets preflight tell a frame-rate mismatch apart from an unreadable source.
     */
    private class UnsupportedVideoCadenceException(message: String) :
        IllegalArgumentException(message)

    companion object {
        /**
         * Polling every 250 ms gives at most four progress updates a second.
         */
        private const val PROGRESS_POLL_INTERVAL_MS = 250L
    }
}
