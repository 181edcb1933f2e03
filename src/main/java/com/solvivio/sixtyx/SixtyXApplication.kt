package com.solvivio.sixtyx

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.room.Room
import com.solvivio.sixtyx.billing.GoogleBillingClientFacade
import com.solvivio.sixtyx.billing.PlayBillingRepository
import com.solvivio.sixtyx.billing.RsaPurchaseVerifier
import com.solvivio.sixtyx.capture.AndroidCameraSessionController
import com.solvivio.sixtyx.capture.CapturedFrameStore
import com.solvivio.sixtyx.data.DataStorePreferencesRepository
import com.solvivio.sixtyx.data.RoomDraftRepository
import com.solvivio.sixtyx.data.SixtyXDatabase
import com.solvivio.sixtyx.data.sixtyXPreferencesDataStore
import com.solvivio.sixtyx.media.AndroidMediaInspector
import com.solvivio.sixtyx.media.AndroidUriAccessManager
import com.solvivio.sixtyx.media.CompositionSpecFactory
import com.solvivio.sixtyx.media.EndCardRenderer
import com.solvivio.sixtyx.media.ExportCoordinator
import com.solvivio.sixtyx.media.Media3Renderer
import com.solvivio.sixtyx.media.OutputPublisher
import com.solvivio.sixtyx.media.RenderPlanStore
import com.solvivio.sixtyx.media.UriAccessManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SixtyXApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        // Billing connects once per process, so the offer loads and a stored purchase is
        // reconciled before any screen asks for them.
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            container.billingRepository.connect()
            container.billingRepository.reconcile()
        }
    }
}

/** The app's single instances, created on first use. */
class AppContainer(context: Context) {
    private val filesDir = context.filesDir
    private val database by lazy {
        Room.databaseBuilder(context, SixtyXDatabase::class.java, "sixtyx.db").build()
    }
    val preferencesRepository by lazy { DataStorePreferencesRepository(context.sixtyXPreferencesDataStore) }
    val draftRepository by lazy { RoomDraftRepository(database.draftDao()) }
    val mediaInspector by lazy { AndroidMediaInspector(context.contentResolver) }
    val uriAccessManager: UriAccessManager by lazy { AndroidUriAccessManager(context.contentResolver) }
    val cameraSessionController by lazy { AndroidCameraSessionController(context) }
    val capturedFrameStore by lazy { CapturedFrameStore(File(filesDir, "captured-frames")) }
    val renderPlanStore by lazy { RenderPlanStore(File(filesDir, "export-plans")) }
    val outputPublisher by lazy { OutputPublisher(context) }
    val billingRepository by lazy {
        PlayBillingRepository(
            GoogleBillingClientFacade(context),
            preferencesRepository,
            RsaPurchaseVerifier(BuildConfig.PLAY_BILLING_PUBLIC_KEY),
        )
    }
    val exportCoordinator by lazy {
        ExportCoordinator(
            drafts = draftRepository,
            renderer = Media3Renderer(context),
            specFactory = { plan ->
                // Only a free user's plan asks for the end card, drawn at the output size.
                val endCard = if (plan.includeEndCard) {
                    File(filesDir, "end-card/end-card.png").also {
                        EndCardRenderer.render(it, plan.settings.width, plan.settings.height)
                    }
                } else {
                    null
                }
                CompositionSpecFactory.create(plan, endCard?.let { Uri.fromFile(it).toString() })
            },
            filesDirectory = filesDir,
            planStore = renderPlanStore,
            releaseUriRead = uriAccessManager::releaseRead,
        )
    }
}
