/*
 * Renders a draft's source list in Compose with a kind filter, per-item reorder and remove
 * actions, a remove-all confirmation and a full-size preview dialog. SourceList keeps only UI
 * state (filter, preview target, confirm flag) and reports every change through its callbacks, so
 * the caller owns the list and must pass back an updated one. SourceThumbnail loads bitmaps on the
 * IO dispatcher through loadSourceThumbnail, which tries a system thumbnail, then a video frame,
 * then a downsampled and rotated decode. details builds the caption shown under each name.
 */
package com.solvivio.sixtyx.ui.studio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Size
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.solvivio.sixtyx.domain.FramingMode
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.ui.result.MediaPreview
import com.solvivio.sixtyx.ui.theme.NeonActiveTab
import com.solvivio.sixtyx.ui.theme.StudioGlyph
import com.solvivio.sixtyx.ui.theme.StudioIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.max

/**
 * Reordering and removal go through callbacks; the shown list only changes when the caller
 * recomposes with new sources, and onMove takes indices into that full list.
 */
@Composable
fun SourceList(
    sources: List<SourceItem>,
    onMove: (Int, Int) -> Unit,
    onRemove: (Long) -> Unit,
    onRemoveAll: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The filter value must match the tab labels and the when branches below; any other string
    // falls to the else branch and shows everything.
    var filter by remember { mutableStateOf("All") }
    var previewSource by remember { mutableStateOf<SourceItem?>(null) }
    var confirmRemoveAll by remember { mutableStateOf(false) }
    // "Images" keeps every non-video kind, so captured frames appear under Images, not Clips.
    val visibleSources = sources.filter { source ->
        when (filter) {
            "Clips" -> source.kind == SourceKind.VIDEO
            "Images" -> source.kind != SourceKind.VIDEO
            else -> true
        }
    }
    Column(modifier) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The count is of the whole list, not of what the filter currently shows.
            Text("Sources (${sources.size})", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = { confirmRemoveAll = true }, enabled = enabled && sources.isNotEmpty()) {
                Text("Remove all")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("All", "Images", "Clips").forEach { label ->
                NeonActiveTab(label, filter == label, { filter = label })
            }
        }
        // The empty state covers both an empty draft and a filter that hides every source.
        if (visibleSources.isEmpty()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // For example, filter "Clips" on a draft with only photos reads "No clips in this
                // draft".
                Text(
                    "No ${if (filter == "All") "sources" else filter.lowercase(Locale.ROOT)} in this draft",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The shortcut back to All is offered only when sources exist but the filter hides
                // them.
                if (sources.isNotEmpty() && filter != "All") {
                    TextButton(onClick = { filter = "All" }) { Text("View all sources") }
                }
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by id keeps each row's remembered menu state attached to its source when
                // the list is reordered.
                items(visibleSources, key = { it.id }) { source ->
                    var showActions by remember { mutableStateOf(false) }
                    // Position in the full list, which is what onMove works on
                    val index = sources.indexOfFirst { it.id == source.id }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The preview opens from the thumbnail even when enabled is false, since
                        // it changes nothing.
                        SourceThumbnail(source, Modifier.size(64.dp).clickable { previewSource = source })
                        Column(Modifier.weight(1f)) {
                            Text(source.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(
                                source.details(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Box {
                            TextButton(onClick = { showActions = true }, enabled = enabled) { Text("Edit") }
                            DropdownMenu(expanded = showActions, onDismissRequest = { showActions = false }) {
                                // Moves swap with the neighbour in the full list, which under a
                                // filter can be a hidden source; index 0 and the not-found value
                                // -1 both leave this disabled.
                                DropdownMenuItem(
                                    text = { Text("Move up") },
                                    onClick = {
                                        showActions = false
                                        onMove(index, index - 1)
                                    },
                                    enabled = index > 0,
                                )
                                // The index >= 0 check stops a source missing from sources from
                                // offering a move to index 0.
                                DropdownMenuItem(
                                    text = { Text("Move down") },
                                    onClick = {
                                        showActions = false
                                        onMove(index, index + 1)
                                    },
                                    enabled = index >= 0 && index < sources.lastIndex,
                                )
                                DropdownMenuItem(
                                    text = { Text("Remove") },
                                    onClick = {
                                        showActions = false
                                        onRemove(source.id)
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog shows only while there is something to remove, so it vanishes if the list empties
    // elsewhere.
    if (confirmRemoveAll && sources.isNotEmpty()) {
        // One source gives "Remove 1 source?", any other count uses the plural.
        val sourceWord = if (sources.size == 1) "source" else "sources"
        AlertDialog(
            onDismissRequest = { confirmRemoveAll = false },
            title = { Text("Remove ${sources.size} $sourceWord?") },
            text = {
                Text(
                    "This removes every source from the current draft. Files stay in the device library, " +
                        "and the Studio settings stay saved.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemoveAll = false
                        onRemoveAll()
                    },
                    enabled = enabled,
                ) {
                    Text("Remove ${sources.size} $sourceWord", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemoveAll = false }) { Text("Cancel") }
            },
        )
    }
    // The dialog shows the SourceItem captured when the thumbnail was tapped, not a live lookup in
    // sources.
    previewSource?.let { source ->
        Dialog(onDismissRequest = { previewSource = null }) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                // The media area takes weight 1f, so the title and Done button keep their space
                // inside the 80% height cap.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.8f)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        source.displayName,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Videos play through MediaPreview; photos and captured frames show a larger
                    // decoded bitmap instead.
                    if (source.kind == SourceKind.VIDEO) {
                        MediaPreview(Uri.parse(source.uri), Modifier.fillMaxWidth().weight(1f))
                    } else {
                        SourceThumbnail(source, Modifier.fillMaxWidth().weight(1f), preview = true)
                    }
                    TextButton(onClick = { previewSource = null }, modifier = Modifier.fillMaxWidth()) {
                        Text("Done")
                    }
                }
            }
        }
    }
}

/**
 * A non-null framing switches to a black backdrop, picks the matching content scale and hides the
 * play badge; null framing is the list and preview use.
 */
@Composable
fun SourceThumbnail(
    source: SourceItem,
    modifier: Modifier,
    preview: Boolean = false,
    framing: FramingMode? = null,
) {
    val context = LocalContext.current
    // The loading flag resets only when the uri or preview mode changes, while the bitmap also
    // reloads on kind or rotation changes.
    var loading by remember(source.uri, preview) { mutableStateOf(true) }
    // produceState restarts whenever a key changes; clearing value first keeps the previous
    // source's bitmap from showing while the new one loads.
    val bitmap by produceState<Bitmap?>(null, source.uri, source.kind, source.rotationDegrees, preview) {
        value = null
        value = withContext(Dispatchers.IO) {
            // Any exception from loading becomes null, which drops through to the fallback text or
            // icon.
            runCatching { loadSourceThumbnail(context, source, preview) }.getOrNull()
        }
        // Loading ends on failure too, so the preview text switches from the loading message to
        // the unavailable message.
        loading = false
    }
    Box(
        modifier.clip(RoundedCornerShape(10.dp)).background(
            if (framing != null) Color.Black else MaterialTheme.colorScheme.surface,
        ),
        contentAlignment = Alignment.Center,
    ) {
        val image = bitmap
        if (image != null) {
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = when (framing) {
                    FramingMode.CROP -> ContentScale.Crop
                    FramingMode.FIT -> ContentScale.Fit
                    FramingMode.FILL -> ContentScale.FillBounds
                    // Without framing, the preview fits the whole image while the small thumbnail
                    // crops to fill its square.
                    null -> if (preview) ContentScale.Fit else ContentScale.Crop
                },
            )
        } else if (preview) {
            Text(
                if (loading) "Loading preview…" else "Preview unavailable. Check that the original is still available.",
                Modifier.padding(16.dp),
                color = if (framing != null) Color.White else MaterialTheme.colorScheme.onSurface,
            )
        } else {
            StudioIcon(
                StudioGlyph.LIBRARY,
                Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The play badge sits only over a loaded video frame in the unframed thumbnail.
        if (source.kind == SourceKind.VIDEO && image != null && framing == null) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(MaterialTheme.colorScheme.background.copy(alpha = 0.8f))
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart,
            ) { StudioIcon(StudioGlyph.PLAY) }
        }
    }
}

/**
 * Does blocking I/O and may throw, so callers run it on Dispatchers.IO inside runCatching as
 * SourceThumbnail does.
 */
private fun loadSourceThumbnail(context: Context, source: SourceItem, preview: Boolean): Bitmap? {
    val uri = Uri.parse(source.uri)
    // The system thumbnail is tried only for small thumbnails, on API 29 and up, for content URIs;
    // any failure or null falls through, and rotationDegrees is not applied on this path.
    if (!preview && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.scheme == "content") {
        runCatching {
            context.contentResolver.loadThumbnail(uri, Size(256, 192), null)
        }.getOrNull()?.let { return it }
    }
    if (source.kind == SourceKind.VIDEO) {
        // getScaledFrameAtTime needs API 27, so older devices get no video thumbnail.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return null
        val retriever = MediaMetadataRetriever()
        // The retriever is released even when setDataSource throws; the exception itself still
        // reaches the caller.
        return try {
            retriever.setDataSource(context, uri)
            retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 256, 192)
        } finally {
            retriever.release()
        }
    }
    // This first pass reads only the dimensions, allocating no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // Zero or negative bounds mean the stream was null or undecodable, so there is nothing to
    // show.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    val maxPixels = if (preview) 2_048 else 512
    // Halves until the longer side fits: 4000×3000 with limit 512 steps 4000, 2000, 1000, 500 and
    // stops at sample 8 (about 500×375); with limit 2048 it stops at sample 2.
    while (max(bounds.outWidth, bounds.outHeight) / sample > maxPixels) sample *= 2
    val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sample }
    // A second stream is opened because the bounds pass consumed the first.
    val bitmap = context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, decodeOptions)
    } ?: return null
    val rotation = source.rotationDegrees ?: 0
    // Null rotation counts as 0, and any multiple of 360, negative ones included, returns the
    // decoded bitmap unchanged.
    if (rotation % 360 == 0) return bitmap
    val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
    // The matrix rotates around the origin and createBitmap re-bounds the result, so a 90-degree
    // turn swaps width and height; true enables filtering.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/**
 * Missing parts are dropped, e.g. a video of 12345 ms at 1920×1080 reads "Video · 12.3 s ·
 * 1920×1080"; String.format uses the default locale, so the decimal separator can be a comma.
 */
private fun SourceItem.details(): String = listOfNotNull(
    when (kind) {
        SourceKind.IMAGE -> "Photo"
        SourceKind.CAPTURED_FRAME -> "Captured frame"
        SourceKind.VIDEO -> "Video"
    },
    durationMs?.let { String.format("%.1f s", it / 1000.0) },
    if (width != null && height != null) "$width×$height" else null,
).joinToString(" · ")
