/*
 * Holds the per-axis scale factors that calculateFillScale returns.
 */
package com.solvivio.sixtyx.media

data class FillScale(val scaleX: Float, val scaleY: Float)
