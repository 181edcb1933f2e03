/*
 * Outcome of building a plan: either the ready plan or its problems.
 */
package com.solvivio.sixtyx.domain

sealed interface PlanBuildResult {
    data class Ready(val plan: TimelapsePlan) : PlanBuildResult
    data class Problems(val items: List<PlanProblem>) : PlanBuildResult
}
