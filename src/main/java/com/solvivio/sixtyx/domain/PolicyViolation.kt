/*
 * Reasons a plan needs premium; count limits carry the allowed maximum.
 */
package com.solvivio.sixtyx.domain

sealed interface PolicyViolation {
    data class TooManyPhotos(val maximum: Int) : PolicyViolation

    data class TooManyVideos(val maximum: Int) : PolicyViolation

    data object PremiumResolutionRequired : PolicyViolation

    data object PremiumCustomSettingRequired : PolicyViolation
}
