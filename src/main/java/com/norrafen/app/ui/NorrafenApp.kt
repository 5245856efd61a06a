package com.norrafen.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.norrafen.app.engine.Access

@Composable
fun NorrafenApp(revision: Int, onRequestAccess: (Access) -> Unit) {
    NorrafenTheme { Text("Norrafen") }
}
