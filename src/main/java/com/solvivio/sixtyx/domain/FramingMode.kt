/*
 * Lists three framing choices; OutputSettings defaults to FIT.
 */
package com.solvivio.sixtyx.domain

enum class FramingMode { CROP, FIT, FILL }
