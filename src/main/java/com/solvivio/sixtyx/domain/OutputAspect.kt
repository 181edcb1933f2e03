/*
 * Lists three aspect choices; OutputSettings defaults to PORTRAIT.
 */
package com.solvivio.sixtyx.domain

enum class OutputAspect { PORTRAIT, LANDSCAPE, SQUARE }
