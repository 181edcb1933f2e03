/*
 * Pairs an Int name reference with a license URL string, visible only within this module.
 */
package com.solvivio.sixtyx.ui.about

internal data class OpenSourceLibrary(
    val nameRes: Int,
    val licenseUrl: String,
)
