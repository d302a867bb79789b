// Stand-in for Mapbox Common's logging (not served here): the level filter, and the log calls,
// which write to android.util.Log under the category (or "Mapbox").
package com.mapbox.common

enum class LoggingLevel { DEBUG, INFO, WARNING, ERROR }

object LogConfiguration {
    private var level: LoggingLevel? = LoggingLevel.INFO
    private val categoryLevels = HashMap<String, LoggingLevel?>()

    @JvmStatic
    fun setLoggingLevel(level: LoggingLevel?) {
        this.level = level
    }

    @JvmStatic
    fun getLoggingLevel(): LoggingLevel? = level

    @JvmStatic
    fun getLoggingLevel(category: String): LoggingLevel? = categoryLevels[category]
}

/** Lets at most [limit] messages through in each [periodMillis]. */
class LogThrottler(private val limit: Int, private val periodMillis: Long) {
    private var periodStart = 0L
    private var count = 0

    fun onLog(): Boolean {
        val now = android.os.SystemClock.elapsedRealtime()
        if (now - periodStart >= periodMillis) {
            periodStart = now
            count = 0
        }
        return count++ < limit
    }
}

object Log {
    private fun tag(category: String?) = category ?: "Mapbox"

    @JvmStatic
    fun debug(message: String, category: String?) { android.util.Log.d(tag(category), message) }

    @JvmStatic
    fun info(message: String, category: String?) { android.util.Log.i(tag(category), message) }

    @JvmStatic
    fun warning(message: String, category: String?) { android.util.Log.w(tag(category), message) }

    @JvmStatic
    fun error(message: String, category: String?) { android.util.Log.e(tag(category), message) }
}
