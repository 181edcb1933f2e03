/*
 * Turns a draft into a plan, then collects validator and premium-policy problems, and returns the
 * plan only when none are found.
 */
package com.solvivio.sixtyx.domain

object PlanBuilder {
    fun build(draft: DraftSnapshot, entitlement: Entitlement): PlanBuildResult {
        // Sources are sorted by their order field, and the end card is included only for FREE
        // entitlement.
        val plan = TimelapsePlan(
            draftId = draft.id,
            mode = draft.mode,
            settings = draft.settings,
            sources = draft.sources.sortedBy { it.order },
            soundtrackUri = draft.soundtrackUri,
            includeEndCard = entitlement == Entitlement.FREE,
        )

        val problems = PlanValidator.validate(plan) +
            PremiumPolicy.violations(
                mode = plan.mode,
                sourceCount = plan.sources.size,
                settings = plan.settings,
                entitlement = entitlement,
            ).map(PlanProblem::PremiumPolicy)

        return if (problems.isEmpty()) {
            PlanBuildResult.Ready(plan)
        } else {
            // distinct drops repeated equal problems, such as two InvalidSourceUri entries with
            // the same source id.
            PlanBuildResult.Problems(problems.distinct())
        }
    }
}
