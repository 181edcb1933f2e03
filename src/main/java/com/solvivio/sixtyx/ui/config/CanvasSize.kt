/*
 * Holds a canvas width and height together with its output aspect.
 */
package com.solvivio.sixtyx.ui.config

import com.solvivio.sixtyx.domain.OutputAspect

internal data class CanvasSize(val width: Int, val height: Int, val aspect: OutputAspect)
