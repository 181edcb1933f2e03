package com.solvivio.sixtyx.media

/**
 * Default wall-clock seam: real epoch milliseconds.
 */
private fun NowEpochMs(): Long = System.currentTimeMillis()
