/*
 * Shows the Timelapse help as a modal bottom sheet that opens straight to near full height, with a
 * page title followed by one entry per title/body resource pair in helpSections. A Contents
 * dropdown, built from the same list, scrolls the lazy list to a chosen section. It does this
 * through a shared LazyListState and a coroutine scope, because the animated scroll is a suspend
 * call that a click handler cannot make directly. Every way of closing the sheet (the Back button,
 * swipe-down or a scrim tap) goes through the caller's onDismiss.
 */
package com.solvivio.sixtyx.ui.camera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.solvivio.sixtyx.R
import kotlinx.coroutines.launch

/**
 * The in-app Help reference for Timelapse mode, presented as a bottom sheet.
 *
 * The sections read in the user's journey through the mode:
 * prepare (resolution/storage/battery — before arming) → timing → the
 * interval × seconds-per-second example → picture/encoding/background recording →
 * review/export.
 */
/** The titled sections shown in the full-screen help page, and the “Contents”
 *  jump-menu. */
private val helpSections: List<Pair<Int, Int>> = listOf(
    R.string.timelapse_help_prepare_title to R.string.timelapse_help_prepare_body,
    R.string.timelapse_help_timing_title to R.string.timelapse_help_timing_body,
    R.string.timelapse_help_example_title to R.string.timelapse_help_example_body,
    R.string.timelapse_help_picture_title to R.string.timelapse_help_picture_body,
    R.string.timelapse_help_encoding_title to R.string.timelapse_help_encoding_body,
    R.string.timelapse_help_record_title to R.string.timelapse_help_record_body,
    R.string.timelapse_help_review_title to R.string.timelapse_help_review_body,
    R.string.timelapse_help_export_title to R.string.timelapse_help_export_body,
    R.string.timelapse_help_tips_title to R.string.timelapse_help_tips_body,
)

/** Full-screen help page (not a peek sheet) with a jump menu to every section. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimelapseHelpSheet(onDismiss: () -> Unit) {
    // Remembered open/closed flag for the Contents menu, starting closed; the button sets it, and
    // both an outside dismiss and picking an item clear it.
    var contentsExpanded by remember { mutableStateOf(false) }
    // Shared by the LazyColumn and the menu items, which is how the menu scrolls a list it does
    // not contain.
    val listState = rememberLazyListState()
    // Tied to this composable's lifetime, so a running scroll animation is cancelled if the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()

    // skipPartiallyExpanded = true opens the sheet fully instead of stopping at a half-height
    // peek; onDismissRequest fires on swipe-down and scrim taps.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.background,
    ) {
        // The 0.95f height gives the Column a bounded height, which the LazyColumn's weight(1f)
        // needs in order to fill the space under the header row.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.95f)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Contents jump-menu (top-left).
                Box(contentAlignment = Alignment.TopStart) {
                    TextButton(onClick = { contentsExpanded = true }) {
                        Text(stringResource(R.string.timelapse_help_contents))
                    }
                    // Placed inside the Box with the button, so the menu drops down from the
                    // top-left button.
                    DropdownMenu(expanded = contentsExpanded, onDismissRequest = { contentsExpanded = false }) {
                        // Menu order is helpSections order, which is also list order; adding
                        // another leading item to the list would shift every jump target.
                        helpSections.forEachIndexed { index, (title, _) ->
                            DropdownMenuItem(
                                text = { Text(stringResource(title)) },
                                onClick = {
                                    contentsExpanded = false
                                    // The title is item 0, so section index lands on item index + 1.
                                    scope.launch { listState.animateScrollToItem(index + 1) }
                                },
                            )
                        }
                    }
                }
                // Done (top-right), alongside the swipe-down/scrim dismiss.
                TextButton(onClick = onDismiss) {
                    // Calls the same onDismiss as swipe and scrim, so the caller handles every way
                    // of closing in one place.
                    Text(stringResource(R.string.timelapse_help_back))
                }
            }
            HorizontalDivider()
            // weight(1f) gives the list only the height left after the header row and divider, so
            // it scrolls inside the sheet while the header stays put.
            LazyColumn(
                Modifier.weight(1f).padding(horizontal = 20.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The single leading item; its place at index 0 is what the menu's +1 offset
                // depends on.
                item {
                    Text(
                        stringResource(R.string.timelapse_help_title),
                        modifier = Modifier.semantics { heading() },
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                // Each pair is one lazy item holding both title and body, so a jump to that item
                // lands on the section title.
                items(helpSections) { (title, body) -> HelpSection(title, body) }
            }
        }
    }
}

/**
 * Both parameters are string resource IDs, not text; the title is marked as a semantic heading so
 * screen readers can step between sections, and the body uses the muted onSurfaceVariant color.
 */
@Composable
private fun HelpSection(title: Int, body: Int) {
    // The top padding adds to the list's 12dp item spacing, setting each section further apart
    // from the body above it.
    Text(
        stringResource(title),
        modifier = Modifier.padding(top = 12.dp).semantics { heading() },
        style = MaterialTheme.typography.titleMedium,
    )
    Text(stringResource(body), color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge)
}
