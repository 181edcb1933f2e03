/*
 * Builds the About area's three Compose screens: an app summary showing its version, the privacy
 * policy, and an open-source licence list that ends with a bundled font licence. Each screen
 * passes its title resource and body to SimpleDocumentScreen, which gives all three the same
 * layout: a back button, a heading and a scrolling column. No screen navigates or opens links
 * itself. Every action goes up through callbacks such as onBack and onOpenUrl, and
 * supportEmailIntent only builds an email intent for a caller to launch.
 */
package com.solvivio.sixtyx.ui.about

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solvivio.sixtyx.R

/**
 * Each entry pairs a display-name string resource with a licence URL. The list order is the order
 * of the buttons on the licences screen.
 */
private val OPEN_SOURCE_LIBRARIES = listOf(
    OpenSourceLibrary(R.string.license_androidx, "https://github.com/androidx/androidx/blob/androidx-main/LICENSE.txt"),
    OpenSourceLibrary(R.string.license_kotlin, "https://github.com/JetBrains/kotlin/blob/master/license/README.md"),
    OpenSourceLibrary(R.string.license_coroutines, "https://github.com/Kotlin/kotlinx.coroutines/blob/master/LICENSE.txt"),
)

@Composable
fun AboutScreen(
    versionName: String,
    onBack: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onOpenSourceLicenses: () -> Unit,
    onSupport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Everything in this block becomes a child of SimpleDocumentScreen's column, so each item is
    // placed 12dp below the previous one, starting under the title.
    SimpleDocumentScreen(R.string.about_title, onBack, modifier) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.displaySmall)
        Text(stringResource(R.string.about_company), style = MaterialTheme.typography.titleLarge)
        // about_version is a format string and versionName fills its argument, so "1.2" appears
        // wherever that string places it.
        Text(stringResource(R.string.about_version, versionName))
        Text(stringResource(R.string.about_local_processing))
        OutlinedButton(
            onClick = onPrivacyPolicy,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
        ) { privacyPolicyButtonLabel() }
        OutlinedButton(
            onClick = onOpenSourceLicenses,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
        ) { openSourceLicensesButtonLabel() }
        OutlinedButton(
            onClick = onSupport,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
        ) { supportButtonLabel() }
    }
}

@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // privacyPolicyContent is a single top-level lambda, so the same instance is passed on every
    // recomposition.
    SimpleDocumentScreen(R.string.privacy_title, onBack, modifier, content = privacyPolicyContent)
}

@Composable
fun OpenSourceLicensesScreen(
    onBack: () -> Unit,
    onOpenUrl: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val resources = LocalResources.current
    // Bundled font licence text, read once per Resources instance.
    val fontLicense = remember(resources) {
        resources.openRawResource(R.raw.knewave_license).bufferedReader().use { it.readText() }
    }
    SimpleDocumentScreen(R.string.licenses_title, onBack, modifier) {
        OPEN_SOURCE_LIBRARIES.forEach { library ->
            val onClick = remember(onOpenUrl, library) { { onOpenUrl(library.licenseUrl) } }
            OutlinedButton(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
            ) { Text(stringResource(library.nameRes)) }
        }
        // This heading and the text under it cover the bundled Knewave font, which has no entry in
        // the library list above.
        Text("Knewave · Tyler Finck", style = MaterialTheme.typography.titleMedium)
        Text(fontLicense, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * ACTION_SENDTO with a mailto URI is matched only by apps that handle mailto links. This function
 * only builds the intent; the caller must start it.
 */
internal fun supportEmailIntent(subject: String): Intent =
    Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("mailto:support@mail.example")
        putExtra(Intent.EXTRA_SUBJECT, subject)
    }

@Composable
private fun SimpleDocumentScreen(
    titleRes: Int,
    onBack: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // The transparent container lets whatever is drawn behind the screen show through. The
    // Scaffold padding is applied before verticalScroll, so the insets stay fixed outside the
    // scrolling area. The 20dp padding is applied after it, so it scrolls along with the content.
    Scaffold(modifier = modifier, containerColor = Color.Transparent) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TextButton(onClick = onBack) { backButtonLabel() }
            Text(stringResource(titleRes), style = MaterialTheme.typography.headlineMedium)
            // content is called inside the Column, so the items it emits stack under the heading
            // with the same 12dp spacing.
            content()
        }
    }
}

// Button labels and the privacy page body used by the screens above.
@Composable
private fun privacyPolicyButtonLabel() {
    Text(stringResource(R.string.privacy_title))
}

@Composable
private fun openSourceLicensesButtonLabel() {
    Text(stringResource(R.string.licenses_title))
}

@Composable
private fun supportButtonLabel() {
    Text(stringResource(R.string.support_label))
}

@Composable
private fun backButtonLabel() {
    Text(stringResource(R.string.back))
}

/**
 * The sections render in this order, each as a title followed by a body, directly inside the
 * shared column.
 */
private val privacyPolicyContent: @Composable () -> Unit = {
    PrivacySection(R.string.privacy_on_device_title, R.string.privacy_on_device_body)
    PrivacySection(R.string.privacy_no_cloud_title, R.string.privacy_no_cloud_body)
    PrivacySection(R.string.privacy_local_storage_title, R.string.privacy_local_storage_body)
    PrivacySection(R.string.privacy_save_share_title, R.string.privacy_save_share_body)
    PrivacySection(
        R.string.privacy_camera_notifications_title,
        R.string.privacy_camera_notifications_body,
    )
    PrivacySection(R.string.privacy_billing_title, R.string.privacy_billing_body)
    PrivacySection(R.string.privacy_verification_title, R.string.privacy_verification_body)
}

@Composable
internal fun PrivacySection(titleRes: Int, bodyRes: Int) {
    // Both Texts are emitted as siblings with no wrapper, so the parent Column's 12dp spacing also
    // separates each title from its body.
    Text(stringResource(titleRes), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(bodyRes))
}
