package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.domain.TimelapsePlan

// Builds the composition spec for the plan via the coordinator's spec factory.
private suspend fun buildSpec(coordinator: ExportCoordinator, plan: TimelapsePlan): CompositionSpec =
    coordinator.specFactory(plan)
