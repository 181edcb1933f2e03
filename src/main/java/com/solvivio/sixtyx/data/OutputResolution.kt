/*
 * Enumerates the two output resolution values, HD_720 and FULL_HD_1080.
 */
package com.solvivio.sixtyx.data

enum class OutputResolution {
    HD_720,
    FULL_HD_1080,
}
