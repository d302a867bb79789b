package com.mapbox.common

import androidx.annotation.RestrictTo

/**
 * Contains helper methods on top of [Log].
 * The most important things here are logging level filtering and lazy versions of the [Log] methods.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public object LogEx {

  /**
   * Log debug level message
   * @param category the log category
   * @param lazyMsg lambda with message to be logged.
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public fun logD(category: String? = null, lazyMsg: () -> String) {
    // The lambda runs only when the level is accepted, so filtered messages never build their
    // string.
    if (logLevelAccepts(LoggingLevel.DEBUG, category)) {
      Log.debug(lazyMsg(), category)
    }
  }

  /**
   * Log error level message
   * @param category the log category
   * @param lazyMsg lambda with message to be logged.
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public fun logE(category: String? = null, lazyMsg: () -> String) {
    if (logLevelAccepts(LoggingLevel.ERROR, category)) {
      Log.error(lazyMsg(), category)
    }
  }

  /**
   * Log info level message
   * @param category the log category
   * @param lazyMsg lambda with message to be logged.
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public fun logI(category: String? = null, lazyMsg: () -> String) {
    if (logLevelAccepts(LoggingLevel.INFO, category)) {
      Log.info(lazyMsg(), category)
    }
  }

  /**
   * Log warning level message. The lambda runs only when WARNING is accepted for the category.
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public fun logW(category: String? = null, lazyMsg: () -> String) {
    if (logLevelAccepts(LoggingLevel.WARNING, category)) {
      Log.warning(lazyMsg(), category)
    }
  }

  /**
   * Log debug level message with dedicated throttler.
   * @param category the log category
   * @param lazyMsg lambda with message to be logged.
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public fun logD(throttler: LogThrottler, category: String? = null, lazyMsg: () -> String) {
    // The level check runs first, so messages filtered out by level never call the throttler's
    // onLog.
    if (logLevelAccepts(LoggingLevel.DEBUG, category) && throttler.onLog()) {
      Log.debug(lazyMsg(), category)
    }
  }

  /**
   * Log error level message with dedicated throttler.
   * @param category the log category
   * @param lazyMsg lambda with message to be logged.
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public fun logE(throttler: LogThrottler, category: String? = null, lazyMsg: () -> String) {
    if (logLevelAccepts(LoggingLevel.ERROR, category) && throttler.onLog()) {
      Log.error(lazyMsg(), category)
    }
  }

  /**
   * Log info level message with dedicated throttler.
   * @param category the log category
   * @param lazyMsg lambda with message to be logged.
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public fun logI(throttler: LogThrottler, category: String? = null, lazyMsg: () -> String) {
    if (logLevelAccepts(LoggingLevel.INFO, category) && throttler.onLog()) {
      Log.info(lazyMsg(), category)
    }
  }

  /**
   * Log warning level message with dedicated throttler.
   * @param category the log category
   * @param lazyMsg lambda with message to be logged.
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public fun logW(throttler: LogThrottler, category: String? = null, lazyMsg: () -> String) {
    if (logLevelAccepts(LoggingLevel.WARNING, category) && throttler.onLog()) {
      Log.warning(lazyMsg(), category)
    }
  }

  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public fun logLevelAccepts(level: LoggingLevel, category: String?): Boolean {
    // A category with its own configured level overrides the global one; a null category, or a
    // category without its own level, falls back to the global level.
    val loggingLevel = category?.let { LogConfiguration.getLoggingLevel(category) }
      ?: LogConfiguration.getLoggingLevel()
    // A null level means nothing is logged. Otherwise a message passes only when the configured
    // level does not compare above the message's own level.
    return loggingLevel != null && loggingLevel <= level
  }
}
