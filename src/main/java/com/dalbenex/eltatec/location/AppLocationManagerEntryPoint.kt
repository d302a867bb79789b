/*
 * Exposes the singleton-scoped AppLocationManager to Compose code that has no constructor
 * injection. The composable resolves it through a Hilt entry point on the application context and
 * remembers the result, so the lookup runs once per composition.
 */
package com.dalbenex.eltatec.location

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface AppLocationManagerEntryPoint {
    fun getAppLocationManager(): AppLocationManager
}

@Composable
fun rememberAppLocationManager(): AppLocationManager {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, which stays the same for the whole process, so later
    // recompositions reuse the remembered instance.
    return remember(context) {
        EntryPointAccessors.fromApplication(
            context,
            AppLocationManagerEntryPoint::class.java
        ).getAppLocationManager()
    }
}
