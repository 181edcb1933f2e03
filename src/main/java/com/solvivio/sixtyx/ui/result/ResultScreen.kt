/*
 * Shows the finished-timelapse screen: a video preview or a status line chosen from the phase,
 * then save, share, edit, start-over and retry actions, each gated by fields of ResultUiState. The
 * screen only reports user choices through the caller's callbacks and never changes the state
 * itself. Saving goes through the system document picker and passes the chosen Uri to onSave,
 * while sharing asks shareUri for a Uri on every tap. MediaPreview owns one ExoPlayer per uri and
 * lifecycle, pauses it when the lifecycle stops, releases it on dispose, and swaps to an error
 * message if playback fails.
 */
package com.solvivio.sixtyx.ui.result

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.solvivio.sixtyx.ui.theme.StudioHeading
import com.solvivio.sixtyx.ui.theme.StudioPrimaryButton
import java.io.File

@Composable
fun ResultScreen(
    resultFile: File,
    state: ResultUiState,
    onSave: (Uri) -> Unit,
    shareUri: () -> Uri?,
    onCreateAnother: () -> Unit,
    onRetryStartCleanup: () -> Unit,
    onRetryCleanup: () -> Unit,
    onRetryPreparation: () -> Unit,
    modifier: Modifier = Modifier,
    onEditTimelapse: () -> Unit = {},
) {
    val context = LocalContext.current
    // CreateDocument returns null when the user cancels the picker, so onSave runs only with a
    // real destination; the string given to launch is just the suggested file name.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("video/mp4"),
    ) { uri -> uri?.let(onSave) }
    // Plain remember keeps the dialog flag across recompositions only, so a configuration change
    // closes the confirmation dialog.
    var confirmCreateAnother by remember { mutableStateOf(false) }

    Scaffold(
        modifier = modifier,
        containerColor = Color.Transparent,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            StudioHeading(title = "Your timelapse", eyebrow = "THE FINISHED FILM")
            // The branch order matters: artifactsAvailable is checked first, so the preview wins
            // even during a failure phase, and the else branch covers every phase not named here,
            // including CLEANUP_START_FAILED when no artifacts are available.
            when {
                state.artifactsAvailable -> MediaPreview(
                    uri = Uri.fromFile(resultFile),
                    modifier = Modifier.fillMaxWidth().height(300.dp).testTag("result-preview"),
                )
                state.phase == ResultPhase.PREPARATION_FAILED -> Text("Draft preparation needs attention", modifier = Modifier.padding(vertical = 24.dp))
                state.phase == ResultPhase.CLEANUP_FAILED -> Text("Cleanup needs attention", modifier = Modifier.padding(vertical = 24.dp))
                state.phase == ResultPhase.DISCARDING -> Text("Clearing timelapse files…", modifier = Modifier.padding(vertical = 24.dp))
                state.phase == ResultPhase.OPENING_DRAFT -> Text("Opening your draft…", modifier = Modifier.padding(vertical = 24.dp))
                else -> Text("Preparing a new draft…", modifier = Modifier.padding(vertical = 24.dp))
            }
            // The bar appears only while saving, and progress is read through a lambda, so each
            // update of saveProgress reaches the bar.
            if (state.saving) LinearProgressIndicator(progress = { state.saveProgress }, modifier = Modifier.fillMaxWidth())
            state.message?.let { Text(it) }
            StudioPrimaryButton(
                text = "Save",
                onClick = { saveLauncher.launch("60x-${resultFile.name}") },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.artifactActionsEnabled,
            )
            OutlinedButton(
                onClick = {
                    val uri = shareUri() ?: return@OutlinedButton
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "video/mp4"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Putting the Uri in clipData as well as EXTRA_STREAM lets
                        // FLAG_GRANT_READ_URI_PERMISSION apply to it, which gives the receiving
                        // app read access to the content Uri.
                        clipData = ClipData.newRawUri("60x video", uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(intent, "Share timelapse"))
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.artifactActionsEnabled,
                shape = MaterialTheme.shapes.small,
            ) { Text("Share") }
            // Edit is tied to RESULT_AVAILABLE alone, unlike Save and Share, which follow
            // artifactActionsEnabled.
            TextButton(
                onClick = onEditTimelapse,
                modifier = Modifier.fillMaxWidth(),
                enabled = state.phase == ResultPhase.RESULT_AVAILABLE,
            ) { Text("Edit") }
            TextButton(
                onClick = { confirmCreateAnother = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.createAnotherEnabled,
            ) { Text("Start over") }
            // Each retry button checks a different phase, so at most one of the three appears, and
            // each one calls its own callback.
            if (state.phase == ResultPhase.PREPARATION_FAILED) {
                Button(onClick = onRetryPreparation, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small) { Text("Try again") }
            }
            if (state.phase == ResultPhase.CLEANUP_FAILED) {
                Button(onClick = onRetryCleanup, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small) { Text("Try again") }
            }
            if (state.phase == ResultPhase.CLEANUP_START_FAILED) {
                Button(onClick = onRetryStartCleanup, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small) { Text("Try again") }
            }
        }
    }

    // Only Continue calls onCreateAnother. Both dismissal and "Keep current result" just clear the
    // flag.
    if (confirmCreateAnother) {
        AlertDialog(
            onDismissRequest = { confirmCreateAnother = false },
            confirmButton = {
                TextButton(onClick = { confirmCreateAnother = false; onCreateAnother() }) { Text("Continue") }
            },
            dismissButton = { TextButton(onClick = { confirmCreateAnother = false }) { Text("Keep current result") } },
            title = { Text("Start a new timelapse?") },
            text = {
                Text("This clears the current temporary recording and cannot be undone. Save or share anything first if you need to keep it.")
            },
        )
    }
}

@Composable
fun MediaPreview(uri: Uri, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The error flag is keyed on uri, so a new uri clears an earlier playback failure.
    var failed by remember(uri) { mutableStateOf(false) }
    // A new player is built, prepared and set to autoplay whenever the uri or lifecycle changes,
    // so the preview starts playing at once.
    val player = remember(uri, lifecycle) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            prepare()
            playWhenReady = true
        }
    }
    // The effect uses the same keys as the player. When a key changes, the old effect disposes and
    // releases the old player before the new one gets its listener and observer.
    DisposableEffect(player, lifecycle) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                failed = true
            }
        }
        player.addListener(listener)
        // Only ON_STOP is handled. The player is paused, not released, so it keeps its position
        // until the effect disposes it.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) player.pause() }
        lifecycle.addObserver(observer)
        // Detaching the observer and the listener before release stops any callback from reaching
        // a released player.
        onDispose {
            lifecycle.removeObserver(observer)
            player.removeListener(listener)
            player.release()
        }
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // When playback fails, the AndroidView leaves composition and the text replaces it, but
        // the player stays alive until its keys change or the preview leaves composition.
        if (failed) {
            Text("Could not play this video. Check that the file is still available and uses a supported format.", modifier = Modifier.padding(16.dp))
        } else {
            // update reassigns the player because the view survives recomposition while
            // remember(uri, lifecycle) may hand back a new player for a new uri or lifecycle.
            AndroidView(factory = { viewContext -> PlayerView(viewContext).also { it.player = player } }, update = { it.player = player }, modifier = Modifier.fillMaxSize())
        }
    }
}
