/*
 * Holds the display text, prompt, icon and colour for one starter entry.
 */
package com.norrafen.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class Starter(
    val title: String,
    val subtitle: String,
    val prompt: String,
    val icon: ImageVector,
    val color: Color,
)
