// Stand-in for a part of the device: MediaMetadataRetriever and MediaExtractor are the device's
// native media framework, which Robolectric lacks. These shadows read a clip handed in as a
// FileDescriptor (as the media inspector and the renderer's checks do) with Media3's own
// extractors, and answer from the clip's bytes: the retriever its duration, video width, height and
// rotation; the extractor its tracks' formats. setDataSource refuses what no extractor can read, as
// a device does. Everything else, such as the thumbnail frame, stays with Robolectric's shadows.
package com.solvivio.sixtyx.stubs

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.DiscardingTrackOutput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** A clip's track formats and its length in microseconds (C.TIME_UNSET when the container has none). */
internal class ReadMedia(val formats: List<Format>, val durationUs: Long)

/**
 * Runs the first extractor that recognises [length] bytes of [fd] from [offset] until it has named
 * its tracks and its length; IOException when none recognises them.
 */
internal fun readMedia(fd: FileDescriptor, offset: Long, length: Long): ReadMedia {
    val channel = FileInputStream(fd).channel
    val size = minOf(length, channel.size() - offset)
    fun inputAt(start: Long): ExtractorInput {
        var position = start
        val reader = DataReader { buffer, bufferOffset, count ->
            val wanted = minOf(count.toLong(), size - position).toInt()
            val read = if (wanted <= 0) -1 else channel.read(ByteBuffer.wrap(buffer, bufferOffset, wanted), offset + position)
            if (read < 0) C.RESULT_END_OF_INPUT else read.also { position += it }
        }
        return DefaultExtractorInput(reader, start, size)
    }
    var input = inputAt(0)
    val extractor = DefaultExtractorsFactory().createExtractors().firstOrNull { candidate ->
        runCatching { candidate.sniff(input) }.getOrDefault(false).also { input.resetPeekPosition() }
    } ?: throw IOException("No extractor reads this data")
    val formats = mutableListOf<Format>()
    var seekMap: SeekMap? = null
    var tracksEnded = false
    extractor.init(object : ExtractorOutput {
        override fun track(id: Int, type: Int): TrackOutput = object : TrackOutput by DiscardingTrackOutput() {
            override fun format(format: Format) {
                formats += format
            }
        }

        override fun endTracks() {
            tracksEnded = true
        }

        override fun seekMap(map: SeekMap) {
            seekMap = map
        }
    })
    val seekPosition = PositionHolder()
    try {
        while (!tracksEnded || seekMap == null) {
            when (extractor.read(input, seekPosition)) {
                Extractor.RESULT_SEEK -> input = inputAt(seekPosition.position)
                Extractor.RESULT_END_OF_INPUT -> break
            }
        }
    } finally {
        extractor.release()
    }
    return ReadMedia(formats, seekMap?.durationUs ?: C.TIME_UNSET)
}

@Implements(MediaMetadataRetriever::class)
class ShadowMetadataRetriever : ShadowMediaMetadataRetriever() {
    private var metadata = emptyMap<Int, String>()

    @Implementation
    fun setDataSource(fd: FileDescriptor) {
        val media = try {
            readMedia(fd, 0, Long.MAX_VALUE)
        } catch (error: IOException) {
            throw IllegalArgumentException("setDataSource failed", error)
        }
        val video = media.formats.firstOrNull { MimeTypes.isVideo(it.sampleMimeType) }
        metadata = buildMap {
            if (media.durationUs != C.TIME_UNSET) put(MediaMetadataRetriever.METADATA_KEY_DURATION, (media.durationUs / 1000).toString())
            if (video != null && video.width != Format.NO_VALUE) {
                put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, video.width.toString())
                put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, video.height.toString())
                put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, video.rotationDegrees.toString())
            }
        }
    }

    /**
     * Only duration, width, height and rotation are answered here. Other keys give null, where the
     * platform retriever also answers keys such as the MIME type.
     */
    @Implementation
    override fun extractMetadata(keyCode: Int): String? = metadata[keyCode]

    @Implementation
    fun release() {
        metadata = emptyMap()
    }
}

@Implements(MediaExtractor::class)
class ShadowMediaFileExtractor {
    private var tracks = emptyList<MediaFormat>()

    @Implementation
    fun setDataSource(fd: FileDescriptor) = setDataSource(fd, 0, Long.MAX_VALUE)

    @Implementation
    fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) {
        tracks = readMedia(fd, offset, length).formats.map(MediaFormatUtil::createMediaFormatFromFormat)
    }

    @Implementation
    fun getTrackCount(): Int = tracks.size

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat = tracks[index]

    @Implementation
    fun release() {
        tracks = emptyList()
    }
}
