// Stand-in for the camera device: CameraX finds no camera under Robolectric, so these shadows of the
// CameraX entry points the capture service calls (ProcessCameraProvider.getInstance, bindToLifecycle,
// unbindAll, ImageCapture.takePicture) bind use cases to a pretend lens and write each picture as a
// real small JPEG file where the caller asked, reporting back through the caller's executor.
package com.solvivio.sixtyx.stubs

import android.content.Context
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.IOException
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/** Hands out CameraX's own process-wide provider without starting the camera service behind it. */
@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion", isInAndroidSdk = false)
class ShadowProcessCameraProviderCompanion {
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
        Futures.immediateFuture(
            ReflectionHelpers.getStaticField(ProcessCameraProvider::class.java, "sAppInstance"),
        )
}

/** Binds use cases to a pretend camera of the selected lens; only bound ImageCaptures can take pictures. */
@Implements(ProcessCameraProvider::class, isInAndroidSdk = false)
class ShadowProcessCameraProvider {
    @Implementation
    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase,
    ): Camera? {
        boundUseCases += useCases
        // Returns null and never checks cameraSelector, where CameraX returns the bound Camera and
        // throws when no camera matches the selector.
        return null
    }

    @Implementation
    fun unbindAll() {
        boundUseCases.clear()
    }

    companion object {
        internal val boundUseCases = mutableSetOf<UseCase>()
    }
}

/** Writes a 64x48 JPEG whose shade changes with every picture, as frames of a timelapse would. */
@Implements(ImageCapture::class, isInAndroidSdk = false)
class ShadowImageCapture {
    @RealObject
    private lateinit var realImageCapture: ImageCapture

    @Implementation
    fun takePicture(
        outputFileOptions: ImageCapture.OutputFileOptions,
        executor: Executor,
        imageSavedCallback: ImageCapture.OnImageSavedCallback,
    ) {
        if (realImageCapture !in ShadowProcessCameraProvider.boundUseCases) {
            executor.execute {
                imageSavedCallback.onError(
                    ImageCaptureException(ImageCapture.ERROR_CAMERA_CLOSED, "Not bound to a valid Camera", null),
                )
            }
            return
        }
        // CameraX also saves to MediaStore or an OutputStream; here those outputs throw
        // IllegalArgumentException.
        val file = requireNotNull(outputFileOptions.file) { "Only file outputs are supported" }
        val shade = (picturesTaken++ * 16) % 256
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(shade, 128, 255 - shade)
            fillRect(0, 0, image.width, image.height)
            dispose()
        }
        val failure = try {
            if (!ImageIO.write(image, "jpg", file)) throw IOException("No JPEG writer")
            null
        } catch (error: IOException) {
            error
        }
        executor.execute {
            if (failure == null) {
                imageSavedCallback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file)))
            } else {
                imageSavedCallback.onError(
                    ImageCaptureException(ImageCapture.ERROR_FILE_IO, "Failed to write the picture", failure),
                )
            }
        }
    }

    companion object {
        private var picturesTaken = 0
    }
}
