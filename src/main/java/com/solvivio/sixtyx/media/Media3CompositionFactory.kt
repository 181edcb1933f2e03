/*
 * Turns a CompositionSpec into a Media3 Composition. Each visual clip becomes an EditedMediaItem
 * in one video sequence, in list order. An optional audio file becomes a second sequence that can
 * loop. Video clips get a constant speed change on audio and video and are dropped to spec.fps,
 * while non-video clips are shown for durationMs with their audio removed. Under FILL framing each
 * clip is stretched by calculateFillScale, and then one output Presentation sizes every frame to
 * spec.width by spec.height.
 */
package com.solvivio.sixtyx.media

import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.SpeedChangingAudioProcessor
import androidx.media3.common.audio.SpeedProvider
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.effect.SpeedChangeEffect
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects

import com.solvivio.sixtyx.domain.FramingMode

object Media3CompositionFactory {
    @OptIn(UnstableApi::class)
    fun create(spec: CompositionSpec): Composition {
        val visualItems = spec.visuals.map { clip -> createVisualItem(clip, spec) }
        val sequences = mutableListOf(EditedMediaItemSequence.withVideoFrom(visualItems))
        spec.audio?.let { audio -> sequences += createAudioSequence(audio) }

        val layout =
            when (spec.framing) {
                // FILL can use plain scale-to-fit because each clip was already stretched to the
                // output aspect, so fitting leaves no bars.
                FramingMode.FIT, FramingMode.FILL -> Presentation.LAYOUT_SCALE_TO_FIT
                FramingMode.CROP -> Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP
            }
        val outputEffects =
            buildList {
                add(Presentation.createForWidthAndHeight(spec.width, spec.height, layout))
            }

        // The audio processor list is empty, so only the output Presentation applies at
        // composition level, across all sequences.
        return Composition.Builder(sequences)
            .setEffects(Effects(emptyList(), outputEffects))
            .build()
    }

    @OptIn(UnstableApi::class)
    private fun createVisualItem(
        clip: VisualClipSpec,
        spec: CompositionSpec,
    ): EditedMediaItem {
        val mediaItem =
            MediaItem.Builder()
                .setUri(clip.uri)
                .apply {
                    // Only non-video clips get an image duration; video items keep their own
                    // length.
                    if (clip.kind != VisualClipKind.VIDEO) setImageDurationMs(clip.durationMs)
                }
                .build()
        val audioProcessors = mutableListOf<AudioProcessor>()
        val videoEffects = mutableListOf<Effect>()
        if (clip.kind == VisualClipKind.VIDEO) {
            // Building the provider throws IllegalArgumentException when clip.speed is zero,
            // negative, NaN or infinite, so create fails for that spec. The same provider drives
            // audio and video, which keeps them in step.
            val speedProvider = ConstantSpeedProvider(clip.speed)
            audioProcessors += SpeedChangingAudioProcessor(speedProvider)
            videoEffects += SpeedChangeEffect(speedProvider)
            videoEffects += FrameDropEffect.createDefaultFrameDropEffect(spec.fps.toFloat())
        }
        if (spec.framing == FramingMode.FILL) {
            val scale =
                calculateFillScale(
                    sourceWidth = clip.sourceWidth,
                    sourceHeight = clip.sourceHeight,
                    outputWidth = spec.width,
                    outputHeight = spec.height,
                )
            videoEffects +=
                ScaleAndRotateTransformation.Builder()
                    .setScale(scale.scaleX, scale.scaleY)
                    .build()
        }
        return EditedMediaItem.Builder(mediaItem)
            .setRemoveAudio(clip.kind != VisualClipKind.VIDEO)
            .apply {
                // Non-video clips have no source frame rate, so spec.fps is set here; video clips
                // are dropped to it by FrameDropEffect instead.
                if (clip.kind != VisualClipKind.VIDEO) setFrameRate(spec.fps)
                // Effects are only set when at least one processor or effect was added, so an
                // image clip under FIT or CROP carries none.
                if (audioProcessors.isNotEmpty() || videoEffects.isNotEmpty()) {
                    setEffects(Effects(audioProcessors, videoEffects))
                }
            }
            .build()
    }

    @OptIn(UnstableApi::class)
    private fun createAudioSequence(audio: AudioSpec): EditedMediaItemSequence {
        val item =
            EditedMediaItem.Builder(MediaItem.fromUri(audio.uri))
                .setRemoveVideo(true)
                .build()
        return EditedMediaItemSequence.withAudioFrom(listOf(item))
            .buildUpon()
            .setIsLooping(audio.loop)
            .build()
    }

    private class ConstantSpeedProvider(private val speed: Float) : SpeedProvider {
        init {
            require(speed > 0f && speed.isFinite())
        }

        override fun getSpeed(timeUs: Long): Float = speed

        /**
         * TIME_UNSET reports that no speed change follows, so one speed covers the whole clip.
         */
        override fun getNextSpeedChangeTimeUs(timeUs: Long): Long = C.TIME_UNSET
    }

    // Stretches the axis that falls short so the source covers the whole output frame.
    internal fun calculateFillScale(
        sourceWidth: Int,
        sourceHeight: Int,
        outputWidth: Int,
        outputHeight: Int,
    ): FillScale {
        // Zero or negative sizes throw here, so FILL framing needs known positive source
        // dimensions on every clip.
        require(sourceWidth > 0 && sourceHeight > 0)
        require(outputWidth > 0 && outputHeight > 0)
        val sourceAspect = sourceWidth.toFloat() / sourceHeight
        val outputAspect = outputWidth.toFloat() / outputHeight
        return when {
            // A 1920x1080 source (aspect 1.778) into a 1080x1920 output (0.5625) gives scaleY
            // 3.16, so 1920 by 3413 has the output aspect and scale-to-fit then fills the frame.
            sourceAspect > outputAspect -> FillScale(scaleX = 1f, scaleY = sourceAspect / outputAspect)
            // A 1080x1920 source into a 1920x1080 output gives scaleX 3.16. Equal aspects fall
            // through to the unscaled case below.
            sourceAspect < outputAspect -> FillScale(scaleX = outputAspect / sourceAspect, scaleY = 1f)
            else -> FillScale(scaleX = 1f, scaleY = 1f)
        }
    }
}
