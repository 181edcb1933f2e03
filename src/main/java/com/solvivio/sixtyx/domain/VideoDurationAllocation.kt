/*
 * Pairs a total input duration with a list of output durations, both in milliseconds.
 */
package com.solvivio.sixtyx.domain

data class VideoDurationAllocation(
    val inputDurationTotalMs: Long,
    val outputDurationsMs: List<Long>,
)
