/*
 * Edits one active draft held in DraftRepository: capture mode, output settings, imported sources
 * and their order, the soundtrack, and starting or stopping camera capture. The UI state mirrors
 * the repository's active-draft flow, which the init block collects, and saveDraft and
 * replaceSources also write it directly after each store. Draft edits go through mutate, which
 * launches on studioScope, runs one edit at a time under mutationMutex, refuses to run while the
 * camera state forbids draft changes, and turns failures into a user message. Read grants on URIs
 * are persisted when a URI enters the draft and released when an edit leaves no source or
 * soundtrack using it.
 */
package com.solvivio.sixtyx.ui.studio

import androidx.camera.core.Preview
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solvivio.sixtyx.capture.CameraCaptureState
import com.solvivio.sixtyx.capture.CameraSessionController
import com.solvivio.sixtyx.capture.permitsDraftMutation
import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.domain.CaptureMath
import com.solvivio.sixtyx.domain.DraftSnapshot
import com.solvivio.sixtyx.domain.MediaLimits
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode
import com.solvivio.sixtyx.media.MediaInspector
import com.solvivio.sixtyx.media.UriAccessManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * With no cameraSession, cameraState stays Failed("camera_unavailable"), the preview aspect ratio
 * stays null, and startCameraCapture only posts a message.
 */
class StudioViewModel(
    private val drafts: DraftRepository,
    private val inspector: MediaInspector,
    private val uriAccess: UriAccessManager,
    scope: CoroutineScope? = null,
    private val cameraSession: CameraSessionController? = null,
    private val defaultSettings: suspend () -> OutputSettings = { defaultOutputSettings() },
) : ViewModel() {
    private val studioScope = scope ?: viewModelScope
    // Held by every mutate block and by ensureActiveDraft, so each one reads the active draft and
    // writes it back without another edit slipping in between.
    private val mutationMutex = Mutex()
    private val mutableUiState = MutableStateFlow(StudioUiState())
    val uiState: StateFlow<StudioUiState> = mutableUiState.asStateFlow()
    val cameraPreviewAspectRatio: StateFlow<Float?> = cameraSession?.previewAspectRatio
        ?: MutableStateFlow<Float?>(null).asStateFlow()
    val cameraState: StateFlow<CameraCaptureState> = cameraSession?.state
        ?: MutableStateFlow(CameraCaptureState.Failed("camera_unavailable"))

    init {
        // UNDISPATCHED runs the collector at once on the constructing thread until its first
        // suspension. A null active draft is shown as a fresh default draft but is not saved.
        studioScope.launch(start = CoroutineStart.UNDISPATCHED) {
            drafts.observeActive().collect { draft ->
                mutableUiState.update { it.withDraft(draft ?: defaultDraft()) }
            }
        }
    }

    // Unlike the edit methods, this suspends the caller and skips the camera-state check. If no
    // draft is active, it creates and stores a default one.
    suspend fun ensureActiveDraft() {
        mutationMutex.withLock {
            val draft = activeOrCreateDraft()
            mutableUiState.update { it.withDraft(draft) }
        }
    }

    fun selectMode(mode: SourceMode) {
        // Checked here so the session is not stopped when no edit may follow. mutate checks again
        // under the lock.
        if (!cameraState.value.permitsDraftMutation) return
        if (mode != SourceMode.CAMERA) cameraSession?.stop()
        mutate {
            activeOrCreateDraft().let { draft -> saveDraft(draft.copy(mode = mode)) }
        }
    }

    fun updateSettings(transform: (OutputSettings) -> OutputSettings) {
        mutate {
            val draft = activeOrCreateDraft()
            saveDraft(draft.copy(settings = transform(draft.settings)))
        }
    }

    // An empty list does nothing. Otherwise the batch is all-or-nothing against the remaining slot
    // count and per-item otherwise: an item that fails to import is skipped, and the others are
    // still added.
    fun importSources(uris: List<String>, kind: SourceKind) {
        if (uris.isEmpty()) return
        mutate {
            mutableUiState.update { it.copy(isBusy = true, message = null) }
            val draft = activeOrCreateDraft()
            val availableSlots = MediaLimits.MAX_SOURCES - draft.sources.size
            // For example, with 2 free slots, 3 URIs reject the whole batch before any grant is
            // taken.
            if (uris.size > availableSlots) {
                mutableUiState.update {
                    it.copy(
                        isBusy = false,
                        message = "A timelapse supports up to 10,000 sources. Select fewer items.",
                    )
                }
                return@mutate
            }
            val imported = mutableListOf<SourceItem>()
            var message: String? = null
            // Grants taken by this call. It is read only when an exception escapes, to return
            // grants the stored draft does not use.
            val acquiredUris = LinkedHashSet<String>()
            try {
                for (uri in uris) {
                    if (uriAccess.persistRead(uri).isFailure) {
                        // Only the first failure becomes the message, so a batch with several bad
                        // items reports one of them.
                        message = message ?: importFailure(uri)
                        continue
                    }
                    acquiredUris += uri
                    // The order continues after the stored sources and the items imported so far,
                    // so the third new item in a draft of 5 gets order 7.
                    inspector.inspect(uri, kind)
                        .onSuccess { info ->
                            imported += SourceItem(
                                id = 0L,
                                order = draft.sources.size + imported.size,
                                uri = uri,
                                kind = kind,
                                displayName = info.displayName,
                                durationMs = info.durationMs,
                                width = info.width,
                                height = info.height,
                                rotationDegrees = info.rotationDegrees,
                            )
                        }
                        .onFailure {
                            message = message ?: importFailure(uri)
                            // A URI that the soundtrack, the stored sources or an earlier item of
                            // this batch uses keeps its grant, so a duplicate import does not
                            // revoke access.
                            if (!isReferenced(uri, draft, draft.sources + imported) && uriAccess.releaseRead(uri).isSuccess) {
                                acquiredUris -= uri
                            }
                        }
                }
                // A single store for the whole batch. If nothing was imported, nothing is written,
                // and only the message is shown.
                if (imported.isNotEmpty()) replaceSources(draft, normalize(draft.sources + imported))
            } catch (error: Throwable) {
                // Give back read access taken during this import that the stored draft does not use.
                withContext(NonCancellable) { releaseUnreferencedUris(draft, acquiredUris) }
                // The busy flag is cleared before the rethrow. mutate then sets the failure
                // message, or lets cancellation pass.
                mutableUiState.update { it.copy(isBusy = false) }
                throw error
            }
            mutableUiState.update { it.copy(isBusy = false, message = message) }
        }
    }

    fun removeSource(sourceId: Long) {
        mutate {
            val draft = activeOrCreateDraft()
            // An unknown id is a no-op.
            val source = draft.sources.find { it.id == sourceId } ?: return@mutate
            val remaining = normalize(draft.sources.filterNot { it.id == sourceId })
            replaceSources(draft, remaining)
            // The release runs only after the store succeeds, so a failed store leaves the grant
            // in place. Checking against remaining keeps the grant when another source or the
            // soundtrack has the same URI.
            if (!isReferenced(source.uri, draft, remaining)) {
                uriAccess.releaseRead(source.uri)
            }
        }
    }

    fun moveSource(from: Int, to: Int) {
        mutate {
            val draft = activeOrCreateDraft()
            // Out-of-range or equal indices do nothing.
            if (from !in draft.sources.indices || to !in draft.sources.indices || from == to) return@mutate
            // Removing first shifts the later items. For [A,B,C] with from=0 and to=2, removeAt
            // gives A and leaves [B,C], then add(2, A) gives [B,C,A], which normalize renumbers 0
            // to 2.
            val sources = draft.sources.toMutableList().apply { add(to, removeAt(from)) }
            replaceSources(draft, normalize(sources))
        }
    }

    fun removeAllSources() {
        mutate {
            val draft = activeOrCreateDraft()
            if (draft.sources.isEmpty()) return@mutate
            replaceSources(draft, emptyList())
            // distinct releases each URI once, and a URI that is also the soundtrack keeps its
            // grant.
            draft.sources.map { it.uri }.distinct().forEach { uri ->
                if (draft.soundtrackUri != uri) uriAccess.releaseRead(uri)
            }
        }
    }

    fun setSoundtrack(uri: String, displayName: String) {
        mutate {
            val draft = activeOrCreateDraft()
            // If access fails, the draft is left as it was and only the message changes.
            uriAccess.persistRead(uri).onFailure {
                mutableUiState.update { it.copy(message = "Could not access soundtrack") }
                return@mutate
            }
            try {
                // Fallback chain: the inspected name, then the caller's name, then the last path
                // segment, then "Soundtrack". For ".../audio/42" with both names blank, the result
                // is "42".
                val resolvedName = inspector.resolveDisplayName(uri).getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: displayName.takeIf { it.isNotBlank() }
                    ?: uri.substringAfterLast('/').takeIf { it.isNotBlank() }
                    ?: "Soundtrack"
                saveDraft(
                    draft.copy(
                        soundtrackUri = uri,
                        soundtrackName = resolvedName,
                    ),
                )
            } catch (error: Throwable) {
                // Give back the new soundtrack's read access unless the stored draft uses it.
                withContext(NonCancellable) { releaseSoundtrackUri(draft, uri) }
                throw error
            }
            // The old soundtrack is released only after the new one is stored, and only when no
            // source uses it. Picking the same URI again releases nothing.
            draft.soundtrackUri?.takeIf { it != uri }?.let { oldUri ->
                if (draft.sources.none { it.uri == oldUri }) uriAccess.releaseRead(oldUri)
            }
        }
    }

    fun clearSoundtrack() {
        mutate {
            val draft = activeOrCreateDraft()
            // Without a soundtrack this is a no-op.
            val oldUri = draft.soundtrackUri ?: return@mutate
            saveDraft(draft.copy(soundtrackUri = null, soundtrackName = null))
            if (draft.sources.none { it.uri == oldUri }) uriAccess.releaseRead(oldUri)
        }
    }

    fun consumeMessage() {
        mutableUiState.update { it.copy(message = null) }
    }

    fun setCameraPreviewSurfaceProvider(provider: Preview.SurfaceProvider?) {
        cameraSession?.setPreviewSurfaceProvider(provider)
    }

    fun startCameraCapture(lensFacing: Int) {
        val session = cameraSession
        if (session == null) {
            mutableUiState.update { it.copy(message = "Camera is unavailable") }
            return
        }
        // The session check happens before mutate, so a missing camera gives its own message.
        // Outside CAMERA mode the request is silently dropped.
        mutate {
            val draft = activeOrCreateDraft()
            if (draft.mode != SourceMode.CAMERA) return@mutate
            val schedule = CaptureMath.schedule(
                draft.settings.captureDurationMs,
                draft.settings.outputDurationMs,
                draft.settings.fps,
            )
            // require throws IllegalArgumentException, which mutate shows as this message, so
            // capture starts only if the planned frames plus the stored sources fit within
            // MAX_SOURCES.
            require(schedule.targetFrameCount + draft.sources.size <= MediaLimits.MAX_SOURCES) {
                "This draft would exceed 10,000 frames. Remove frames or reduce video length or FPS."
            }
            // A start failure comes back as a Result and only sets a message. The draft is not
            // changed here.
            session.start(schedule, lensFacing).onFailure {
                mutableUiState.update { it.copy(message = "Could not start camera capture") }
            }
        }
    }

    fun stopCameraCapture() {
        cameraSession?.stop()
    }

    fun switchCamera() {
        cameraSession?.switchCamera()
    }

    // Fire-and-forget: the caller returns at the first suspension, and edits run in the order they
    // take the mutex. The camera check is repeated under the lock because capture may have begun
    // while an edit was waiting.
    private fun mutate(block: suspend () -> Unit) {
        studioScope.launch(start = CoroutineStart.UNDISPATCHED) {
            mutationMutex.withLock {
                if (!cameraState.value.permitsDraftMutation) {
                    mutableUiState.update { it.copy(message = "Stop capture before editing the draft") }
                    return@withLock
                }
                try {
                    block()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: IllegalArgumentException) {
                    mutableUiState.update { it.copy(isBusy = false, message = error.message ?: "Check the selected settings") }
                } catch (error: Exception) {
                    mutableUiState.update { it.copy(isBusy = false, message = "Could not update the draft. Check storage and media access, then retry.") }
                }
            }
        }
    }

    // Takes the current value of the active flow once. If there is none, it stores a default draft
    // and returns it.
    private suspend fun activeOrCreateDraft(): DraftSnapshot = drafts.observeActive().first()
        ?: defaultDraft().also { saveDraft(it) }

    private suspend fun defaultDraft(): DraftSnapshot =
        DraftSnapshot(
            mode = SourceMode.CAMERA,
            settings = defaultSettings(),
            sources = emptyList(),
            soundtrackUri = null,
            soundtrackName = null,
        )

    // Updates the UI from the snapshot just saved instead of waiting for the repository flow to
    // emit.
    private suspend fun saveDraft(draft: DraftSnapshot) {
        drafts.saveDraft(draft)
        mutableUiState.update { it.withDraft(draft) }
    }

    private suspend fun replaceSources(draft: DraftSnapshot, sources: List<SourceItem>) {
        // The UI is then rebuilt from the stored active draft, which may create a default draft if
        // none is active.
        drafts.replaceSources(draft.id, sources)
        // Reload the active draft so the UI shows the sources as they were stored.
        mutableUiState.update { state -> state.withDraft(activeOrCreateDraft()) }
    }

    // Releases the soundtrack's read grant unless the active draft (or the given
    // one when none is active) still references it.
    private suspend fun releaseSoundtrackUri(draft: DraftSnapshot, uri: String) {
        val committed = drafts.observeActive().first() ?: draft
        if (!isReferenced(uri, committed, committed.sources)) uriAccess.releaseRead(uri)
    }

    // Releases every acquired read grant that the active draft (or the given one
    // when none is active) no longer references.
    private suspend fun releaseUnreferencedUris(draft: DraftSnapshot, acquiredUris: Set<String>) {
        // Grants for URIs that the stored draft already uses are kept.
        val committed = drafts.observeActive().first() ?: draft
        acquiredUris.forEach { uri ->
            if (!isReferenced(uri, committed, committed.sources)) uriAccess.releaseRead(uri)
        }
    }

    // The caller passes the source list to check, so it can be the stored, remaining or
    // in-progress list rather than draft.sources.
    private fun isReferenced(uri: String, draft: DraftSnapshot, sources: List<SourceItem>): Boolean =
        sources.any { it.uri == uri } || draft.soundtrackUri == uri

    // Rewrites order to the list index, so orders always run 0..n-1 in list order, whatever they
    // were before.
    private fun normalize(sources: List<SourceItem>): List<SourceItem> =
        sources.mapIndexed { index, source -> source.copy(order = index) }

    // A URI ending in '/' has a blank last segment, so the message uses "media" instead.
    private fun importFailure(uri: String): String =
        "Could not import ${uri.substringAfterLast('/').ifBlank { "media" }}"

    // Copies only the draft fields, with sources renumbered. isBusy and message keep their current
    // values.
    private fun StudioUiState.withDraft(draft: DraftSnapshot): StudioUiState = copy(
        mode = draft.mode,
        sources = normalize(draft.sources),
        settings = draft.settings,
        soundtrackName = draft.soundtrackName,
    )
}
