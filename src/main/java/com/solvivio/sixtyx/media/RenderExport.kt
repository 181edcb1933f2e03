package com.solvivio.sixtyx.media

import java.io.File
import kotlinx.coroutines.channels.Channel

// Renders the spec into the partial file, forwarding progress values to the channel.
private suspend fun renderExport(
    coordinator: ExportCoordinator,
    spec: CompositionSpec,
    partial: File,
    progress: Channel<Int>,
): RenderResult =
    coordinator.renderer.render(spec, partial) { percent -> progress.trySend(percent) }
