/*
 * Declares the planet screen body, which lays out an empty full-size Column anchored top-start.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.ui.component.main.MainViewModel

/**
 * JvmName fixes the JVM method name; when no model is passed, viewModel() resolves MainViewModel
 * from the nearest ViewModelStoreOwner.
 */
@Composable
@JvmName("PlanetBody__orJrPs")
fun PlanetBody(
    weight: Dp,
    model: MainViewModel = viewModel()
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
    }
}
