package com.dalbenex.eltatec.utils

import android.content.Context
import com.mapbox.bindgen.Value
import com.mapbox.common.LogConfiguration
import com.mapbox.common.LoggingLevel
import com.mapbox.common.MapboxOptions
import com.mapbox.common.SettingsServiceFactory
import com.mapbox.common.SettingsServiceStorageType
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.local.LocalData

/**
 * Mapbox centralized initialization utility
 * Ensures Mapbox is correctly initialized exactly once, avoiding duplicate initialization
 */
object MapboxInitHelper {
    /**
     * Not volatile or locked; it is set only after every step succeeds, so any failure is retried
     * on the next call.
     */
    internal var initialized = false

    /**
     * Initializes Mapbox SDK once the privacy policy has been agreed to.
     * Returns true right away if already initialized.
     * @param context Context
     * @return Boolean True if initialized successfully
     */
    fun initialize(context: Context): Boolean {
        if (initialized) return true

        val privacyAgreed =
            LocalData().getMigratedPreferences().getBoolean("privacy_policy_agreed", false)
        // Nothing touches the SDK until consent is stored, and later calls check again.
        if (!privacyAgreed) {
            return false
        }

        return try {
            // Enable local bundled i18n before the access token is set
            val settingsService = SettingsServiceFactory.getInstance(SettingsServiceStorageType.PERSISTENT)
            val i18nResult = settingsService.set("com.mapbox.maps.internal.enable_local_i18n", Value(true))
            // A failed setting returns before the token is set and leaves initialized false.
            if (i18nResult.isError) {
                return false
            }
            // Set China i18n Worldview
            val worldResult = settingsService.set("com.mapbox.common.i18n.worldview", Value("CN"))
            if (worldResult.isError) {
                return false
            }
            // Set token
            MapboxOptions.accessToken = context.getString(R.string.ACCESS_TOKEN)
            // Set the default logging level. Only error logs will come to logcat.
            LogConfiguration.setLoggingLevel(LoggingLevel.ERROR)
            // Set last, so a failure or exception above leaves initialization retryable.
            initialized = true
            true
        } catch (e: Exception) {
            // Any exception is reported as false, and initialized stays false.
            false
        }
    }
}
