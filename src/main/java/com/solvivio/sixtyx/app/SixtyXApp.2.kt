package com.solvivio.sixtyx.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

// Runs the recovery work once per attempt, then shows the restored content, a retry prompt,
// or the recovery content while the work is pending.
@Composable
fun <T> StartupRecoveryGate(
    recover: suspend () -> Result<T>,
    content: @Composable (T) -> Unit
) {
    var recovered by remember { mutableStateOf<T?>(null) }
    var failed by remember { mutableStateOf(false) }
    var attempt by remember { mutableStateOf(0) }

    // Keyed on attempt: incrementing it cancels any running recovery and starts a fresh one;
    // recomposition alone never reruns it.
    LaunchedEffect(attempt) {
        failed = false
        try {
            val result = recover()
            result.onSuccess { restored -> recovered = restored }
            result.onFailure { error ->
                if (error is CancellationException) throw error
                failed = true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed = true
        }
    }

    // Local copy lets the null check smart-cast, since a delegated state property cannot be.
    val restored = recovered
    when {
        // A restored value wins over failed and stays shown; a null success leaves the recovery
        // content up.
        restored != null -> content(restored)
        failed -> Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Could not restore your timelapse. Check free storage, then retry.")
            // Retry only bumps attempt; the effect clears failed before calling recover again.
            Button(onClick = { attempt++ }) { Text("Retry recovery") }
        }
        else -> RecoveryContent()
    }
}
