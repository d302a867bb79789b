// Stand-in for Mapbox Common's settings service (not served here): a key-value store of the
// settings the app sets; PERSISTENT settings are kept for the life of the process.
package com.mapbox.common

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.mapbox.bindgen.Value

enum class SettingsServiceStorageType { PERSISTENT, NON_PERSISTENT }

class SettingsService internal constructor() {
    private val values = HashMap<String, Value>()

    fun set(key: String, value: Value): Expected<String, None> {
        values[key] = value
        return Expected.ofValue(None.getInstance())
    }

}

object SettingsServiceFactory {
    private val services = HashMap<SettingsServiceStorageType, SettingsService>()

    @JvmStatic
    fun getInstance(storageType: SettingsServiceStorageType): SettingsService =
        services.getOrPut(storageType) { SettingsService() }
}
