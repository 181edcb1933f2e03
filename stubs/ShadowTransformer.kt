// Stand-in for the renderer: Media3's Transformer needs GL and hardware codecs, which Robolectric
// lacks. This shadow of the Transformer entry points that Media3Renderer calls (start, getProgress,
// cancel) writes the output file from the composition's inputs, one input per main-looper step
// (an MP4 whose video samples are the inputs' bytes, in order), reports progress as it goes and ends with the real
// listener's onCompleted, or onError when an input cannot be read. RendererHostStandIn gives the
// renderer's preflight an H.264/AAC encoder in Robolectric's codec list and the real free space of
// the app's files directory.
package com.solvivio.sixtyx.stubs

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ListenerSet
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers

@Implements(Transformer::class, isInAndroidSdk = false)
class ShadowTransformer {
    @RealObject
    private lateinit var transformer: Transformer

    private var progressPercent = 0
    private var running = false

    /**
     * Transformer.start throws IllegalStateException when an export is already running or when it
     * is called off the application thread. This stub checks neither.
     */
    @Implementation
    fun start(composition: Composition, path: String) {
        val context = ReflectionHelpers.getField<Context>(transformer, "context")
        val inputs = composition.sequences
            .flatMap { it.editedMediaItems }
            .map { requireNotNull(it.mediaItem.localConfiguration).uri }
        val output = File(path)
        output.parentFile?.mkdirs()
        val samples = mutableListOf<ByteArray>()
        val handler = Handler(transformer.applicationLooper)
        running = true
        progressPercent = 0
        fun step(index: Int) {
            if (!running) return
            if (index == inputs.size) {
                running = false
                writeMp4(output, samples)
                val result = ExportResult.Builder().setFileSizeBytes(output.length()).build()
                listeners().sendEvent(C.INDEX_UNSET) { it.onCompleted(composition, result) }
                return
            }
            try {
                val input = context.contentResolver.openInputStream(inputs[index])
                    ?: throw IOException("Could not open ${inputs[index]}")
                samples += input.use { it.readBytes() }
            } catch (error: IOException) {
                running = false
                val exception = ExportException.createForAssetLoader(error, ExportException.ERROR_CODE_IO_FILE_NOT_FOUND)
                val result = ExportResult.Builder().setExportException(exception).build()
                listeners().sendEvent(C.INDEX_UNSET) { it.onError(composition, result, exception) }
                return
            }
            progressPercent = (index + 1) * 100 / inputs.size
            handler.post { step(index + 1) }
        }
        handler.post { step(0) }
    }

    @Implementation
    fun getProgress(progressHolder: ProgressHolder): Int {
        if (!running) return Transformer.PROGRESS_STATE_NOT_STARTED
        progressHolder.progress = progressPercent
        return Transformer.PROGRESS_STATE_AVAILABLE
    }

    @Implementation
    fun cancel() {
        running = false
    }

    // An MP4 with one video sample a tenth of a second long per input, holding that input's bytes.
    private fun writeMp4(output: File, samples: List<ByteArray>) {
        val muxer = Mp4Muxer.Builder(FileOutputStream(output)).build()
        // The track is always H.263 at 64x48 and holds the inputs' raw bytes, where Transformer
        // would encode the inputs.
        val track = muxer.addTrack(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H263).setWidth(64).setHeight(48).build())
        samples.forEachIndexed { index, bytes ->
            val flags = if (index == 0) C.BUFFER_FLAG_KEY_FRAME else 0
            muxer.writeSampleData(track, ByteBuffer.wrap(bytes), BufferInfo(index * 100_000L, bytes.size, flags))
        }
        muxer.close()
    }

    private fun listeners(): ListenerSet<Transformer.Listener> =
        ReflectionHelpers.getField(transformer, "listeners")
}

/** The device side of the renderer stand-in; call once before an export runs. */
object RendererHostStandIn {
    fun install(context: Context) {
        val filesDir = context.filesDir
        // StatFs reports no space under Robolectric until a path is registered.
        val freeBlocks = (filesDir.usableSpace / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val totalBlocks = (filesDir.totalSpace / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        ShadowStatFs.registerStats(filesDir, totalBlocks, freeBlocks, freeBlocks)
        ShadowMediaCodecList.reset()
        ShadowMediaCodecList.addCodec(encoder("stand-in.avc.encoder", videoFormat()))
        ShadowMediaCodecList.addCodec(encoder("stand-in.aac.encoder", audioFormat()))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { _, _ -> })
    }

    private fun encoder(name: String, format: MediaFormat): MediaCodecInfo {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(true)
            .apply {
                if (format.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_VIDEO_AVC) {
                    setProfileLevels(
                        arrayOf(
                            MediaCodecInfo.CodecProfileLevel().apply {
                                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                                level = MediaCodecInfo.CodecProfileLevel.AVCLevel52
                            },
                        ),
                    )
                    setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                }
            }
            .build()
        return MediaCodecInfoBuilder.newBuilder()
            .setName(name)
            .setIsEncoder(true)
            .setCapabilities(capabilities)
            .build()
    }

    private fun videoFormat(): MediaFormat = MediaFormat().apply {
        setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
        setString("size-range", "16x16-4096x4096")
        setString("alignment", "2x2")
        setString("frame-rate-range", "1-120")
        setString("bitrate-range", "1-100000000")
    }

    private fun audioFormat(): MediaFormat = MediaFormat().apply {
        setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
        setString("bitrate-range", "8000-512000")
    }
}
