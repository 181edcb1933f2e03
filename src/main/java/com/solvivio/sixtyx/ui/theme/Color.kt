/*
 * Declares the app's fixed colour palette as opaque ARGB constants, which the theme's other files
 * draw with.
 */
package com.solvivio.sixtyx.ui.theme

import androidx.compose.ui.graphics.Color

val MidnightMint = Color(0xFF050505)
val DeepMint = Color(0xFF1B1B1B)
val Mint = Color(0xFFC8FF00)
val PaperMint = Color(0xFFF2F2E8)
val RecordCoral = Color(0xFFF23131)
val DaylightCoral = Color(0xFFAC352D)
val PaleMintSurface = Color(0xFFE6E3DA)
val SteelBlue = Color(0xFF41413B)
val MistBlue = Color(0xFFA8A8A0)
val AmberInk = Color(0xFF415400)
val AmberWell = Color(0xFF273000)
