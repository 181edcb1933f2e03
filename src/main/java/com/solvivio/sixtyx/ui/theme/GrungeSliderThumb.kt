/*
 * Supplies a custom thumb for Material 3 sliders: a plain filled circle in the palette's Mint
 * colour, with no handling of drag or press state.
 */
package com.solvivio.sixtyx.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The lambda ignores the SliderState it receives, so the thumb looks the same at every value.
 */
@OptIn(ExperimentalMaterial3Api::class)
val GrungeSliderThumb: @Composable (SliderState) -> Unit = {
    Box(
        modifier = Modifier
            .size(19.dp)
            .background(Mint, CircleShape),
    )
}
