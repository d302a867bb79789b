package com.dalbenex.eltatec.ui.component.common

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalbenex.eltatec.EltaTecApplication

/**
 * Master mode flag, read from preferences when first used; a failed read counts as off.
 * While it is on, [Prompt] hides its content.
 */
object MasterMode {
    /** Preferences holding the flag, created on first use. */
    private val preferencesLazy = lazy {
        EltaTecApplication.context.getSharedPreferences("eltatec_prefs", Context.MODE_PRIVATE)
    }

    private val preferences: SharedPreferences by preferencesLazy

    /**
     * Read once when the object initializes; a failure while creating or reading preferences
     * yields false. Only this object can change it.
     */
    var isOn by mutableStateOf(runCatching { preferences.getBoolean("masterMode", false) }.getOrDefault(false))
        private set
}
