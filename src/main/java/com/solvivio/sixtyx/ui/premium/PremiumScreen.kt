/*
 * Renders the lifetime Premium screen from a BillingUiState and passes back, purchase, restore and
 * retry taps to callbacks supplied by the caller. An optional suspend redeemer adds a link that
 * opens a code-entry dialog. Four remembered values link the link, the dialog's fields and the
 * coroutine launched on Unlock: dialog visibility, code text, error text and an in-flight flag.
 * While a redemption runs, the dialog cannot be edited, resubmitted or dismissed.
 */
package com.solvivio.sixtyx.ui.premium

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.solvivio.sixtyx.billing.BillingUiState
import com.solvivio.sixtyx.domain.Entitlement
import com.solvivio.sixtyx.ui.theme.StudioHeading
import com.solvivio.sixtyx.ui.theme.StudioPanel
import com.solvivio.sixtyx.ui.theme.StudioPrimaryButton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Passing null for onRedeemReviewerCode hides both the access-code link and the dialog. The
 * redeemer returns true for an accepted code and false for an unrecognized one, and it may throw.
 */
@Composable
fun PremiumScreen(
    state: BillingUiState,
    onBack: () -> Unit,
    onPurchase: () -> Unit,
    onRestore: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onRedeemReviewerCode: (suspend (String) -> Boolean)? = null,
) {
    var showReviewerAccess by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var codeError by remember { mutableStateOf<String?>(null) }
    // Set from the Unlock tap until the launched coroutine ends. It disables the field, both
    // buttons and outside dismissal, so a second submission cannot overlap the first.
    var redeeming by remember { mutableStateOf(false) }
    // This scope is tied to the composition, so a pending redemption is cancelled if the screen
    // leaves it.
    val scope = rememberCoroutineScope()

    // A transparent container lets whatever is drawn behind the screen show through the Scaffold.
    Scaffold(modifier = modifier, containerColor = Color.Transparent) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TextButton(onClick = onBack) { Text("Back") }
            StudioHeading("Premium — lifetime", "60X / FULL CREATIVE CONTROL")
            StudioPanel(Modifier.fillMaxWidth()) {
            Text("60+ sound packs · 180 scenes · 360 tracks")
            Text("1080p 30 / 4K 30 / 4K 60")
            }
            // Only the Available branch offers a purchase button, and only while the entitlement
            // is not PREMIUM. Connecting shows just a spinner.
            when (state) {
                BillingUiState.Connecting -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                is BillingUiState.Available -> {
                    if (state.entitlement == Entitlement.PREMIUM) {
                        Text("Premium is active")
                    } else {
                        Text("One-time purchase · ${state.offer.formattedPrice}")
                        StudioPrimaryButton("Purchase Premium", onPurchase)
                    }
                }
                is BillingUiState.Pending -> Text(state.message)
                is BillingUiState.Unavailable -> {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = onRetry, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small) { Text("Retry") }
                }
            }
            // Restore is shown in every billing state, including while connecting or when Premium
            // is already active.
            OutlinedButton(onClick = onRestore, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small) { Text("Restore purchases") }
            if (onRedeemReviewerCode != null) {
                // Opening the dialog clears the code and error left over from any earlier attempt.
                TextButton(
                    onClick = {
                        code = ""
                        codeError = null
                        showReviewerAccess = true
                    },
                ) {
                    Text("I have an access code for app review")
                }
            }
        }
    }

    // Re-checking the redeemer here lets the dialog call it as a non-null function.
    if (showReviewerAccess && onRedeemReviewerCode != null) {
        AlertDialog(
            onDismissRequest = { if (!redeeming) showReviewerAccess = false },
            title = { Text("Reviewer access code") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Enter the code provided for app review to unlock Premium at no charge.")
                    // Input is capped at 128 characters. The password transformation masks what is
                    // shown on screen, not the stored value.
                    OutlinedTextField(
                        value = code,
                        onValueChange = {
                            code = it.take(128)
                            codeError = null
                        },
                        label = { Text("Access code") },
                        singleLine = true,
                        enabled = !redeeming,
                        isError = codeError != null,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    // Any edit clears codeError, so the message disappears as soon as the user
                    // types again.
                    codeError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = code.isNotBlank() && !redeeming,
                    onClick = {
                        redeeming = true
                        scope.launch {
                            // If the redeemer returns true, the code is cleared and the dialog
                            // closes. If it returns false, the dialog stays open with the code
                            // kept and shows "Code not recognized".
                            try {
                                val ok = onRedeemReviewerCode(code)
                                if (ok) {
                                    code = ""
                                    showReviewerAccess = false
                                } else {
                                    codeError = "Code not recognized"
                                }
                            } catch (e: CancellationException) {
                                // CancellationException is itself an Exception, so this catch must
                                // come before the generic one. Rethrowing it lets cancellation
                                // propagate instead of showing the save-failure message.
                                throw e
                            } catch (_: Exception) {
                                codeError = "Could not save access. Try again."
                            } finally {
                                // Runs after acceptance, rejection, failure and cancellation
                                // alike, so the controls are always re-enabled.
                                redeeming = false
                            }
                        }
                    },
                ) {
                    // The label changes while a redemption is running, since the button is
                    // disabled during that time.
                    Text(if (redeeming) "Unlocking…" else "Unlock")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !redeeming,
                    onClick = {
                        showReviewerAccess = false
                        code = ""
                    },
                ) { Text("Cancel") }
            },
        )
    }
}
