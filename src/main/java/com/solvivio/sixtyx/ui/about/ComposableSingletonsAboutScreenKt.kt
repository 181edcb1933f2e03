package com.solvivio.sixtyx.ui.about

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

import com.solvivio.sixtyx.R

// Shared composable lambdas used by the about screen, keyed by their group ids.
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
object `ComposableSingletons$AboutScreenKt` {
    /**
     * Top bar title showing the privacy heading; 1584148826 is the key passed to
     * composableLambdaInstance.
     */
    internal val `lambda$1584148826`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1584148826,
            false,
            @Composable fun RowScope.() { Text(stringResource(R.string.privacy_title)) },
        ) as @Composable RowScope.() -> Unit

    /**
     * Title content showing the licenses heading.
     */
    internal val `lambda$1400410115`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1400410115,
            false,
            @Composable fun RowScope.() { Text(stringResource(R.string.licenses_title)) },
        ) as @Composable RowScope.() -> Unit

    /**
     * Row content showing the support label text.
     */
    internal val `lambda$363293538`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            363293538,
            false,
            @Composable fun RowScope.() {
                Text(
                    stringResource(R.string.support_label),
                )
            },
        ) as @Composable RowScope.() -> Unit

    /**
     * Privacy page body: seven title and body sections, shown in the order they are called.
     */
    internal val `lambda$-660579128`: @Composable () -> Unit =
        composableLambdaInstance(
            -660579128,
            false,
            @Composable fun() {
                // On-device processing comes first; reordering these calls changes the order on
                // screen.
                PrivacySection(
                    R.string.privacy_on_device_title,
                    R.string.privacy_on_device_body,
                )
                PrivacySection(R.string.privacy_no_cloud_title, R.string.privacy_no_cloud_body)
                PrivacySection(
                    R.string.privacy_local_storage_title,
                    R.string.privacy_local_storage_body,
                )
                PrivacySection(
                    R.string.privacy_save_share_title,
                    R.string.privacy_save_share_body,
                )
                PrivacySection(
                    R.string.privacy_camera_notifications_title,
                    R.string.privacy_camera_notifications_body,
                )
                PrivacySection(R.string.privacy_billing_title, R.string.privacy_billing_body)
                PrivacySection(
                    R.string.privacy_verification_title,
                    R.string.privacy_verification_body,
                )
            },
        ) as @Composable () -> Unit

    /**
     * Row content showing the back label, built once and reused like the lambdas above.
     */
    internal val `lambda$1031068342`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1031068342,
            false,
            @Composable fun RowScope.() { Text(stringResource(R.string.back)) },
        ) as @Composable RowScope.() -> Unit
}
