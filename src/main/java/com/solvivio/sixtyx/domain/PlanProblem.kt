/*
 * Lists reasons a plan can be rejected: the object cases concern the plan as a whole, and the
 * cases carrying sourceId point at one source.
 */
package com.solvivio.sixtyx.domain

sealed interface PlanProblem {
    data object AtLeastOneVideo : PlanProblem
    data object AtLeastTwoImages : PlanProblem
    data object TooManySources : PlanProblem
    data object InvalidDuration : PlanProblem
    data object InvalidFrameRate : PlanProblem
    data object InvalidKeyFrameInterval : PlanProblem
    data object InvalidDimensions : PlanProblem
    data object InvalidVideoBitrate : PlanProblem
    data object InvalidAudioBitrate : PlanProblem
    data class InvalidSourceUri(val sourceId: Long) : PlanProblem
    data class InvalidSourceKind(val sourceId: Long) : PlanProblem
    data class InvalidSourceDimensions(val sourceId: Long) : PlanProblem
    data class InvalidVideoDuration(val sourceId: Long) : PlanProblem
    /**
     * Wraps a premium-policy violation so it can share one list with validation problems.
     */
    data class PremiumPolicy(val violation: PolicyViolation) : PlanProblem
}
