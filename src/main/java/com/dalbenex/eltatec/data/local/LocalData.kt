/*
 * Keeps login tokens, the last real location, the version-check result, a device id and config
 * strings in encrypted preferences. Every read and write goes through getMigratedPreferences. On
 * its first call, that method moves any content from the legacy preferences into the encrypted
 * store and sets a flag, so later calls skip the move. Token clearing and token writers coordinate
 * through a lock and a counter held in the companion, so all instances share them.
 * clearCredentials bumps the counter before it removes the fields.
 */
package com.dalbenex.eltatec.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.utils.LocationSnapshot
import com.dalbenex.eltatec.utils.LocationSnapshotSource
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject

/**
 * Here you can store your local data
 */
class LocalData @Inject constructor() {

    /**
     * The context is read from the application on each access, so the application context must be
     * set before any preference is touched.
     */
    private val context: Context
        get() = EltaTecApplication.context

    /**
     * 非安全存储（旧版兼容）。内容经 [getMigratedPreferences] 自动迁移到加密存储。
     */
    private val legacyPreferences: SharedPreferences by lazy(LocalDataInvoker(this, 0) as () -> SharedPreferences)

    /**
     * 加密存储。登录令牌与缓存均落盘于此。
     *
     * 密钥由 Android Keystore 托管，底层 Tink 分别管理键与值的密钥集。
     */
    private val encryptedPreferences: SharedPreferences by lazy(LocalDataInvoker(this, 1) as () -> SharedPreferences)

    /**
     * AES256-SIV encrypts key names deterministically, so the same name always maps to the same
     * stored entry and lookups by name still work. AES256-GCM encrypts the values.
     */
    private fun createSecurePreferences(): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            "task_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Both the property and the function return the migrated encrypted store. They are not a
     * separate cache.
     */
    val preferences: SharedPreferences get() = getMigratedPreferences()

    fun preferences(): SharedPreferences = getMigratedPreferences()

    /** token 写入与 [clearCredentials] 共用的锁。 */
    internal val credentialLock: Any
        get() = lock

    /** 每次 [clearCredentials] 自增的会话计数。 */
    internal val credentialSession: Long
        get() = tokenVersion

    /**
     * 一次性迁移：把非加密区既有内容原样搬入加密区后清空非加密区。
     * 迁移内容写入后才清空旧区。
     */
    fun getMigratedPreferences(): SharedPreferences {
        // Fast path without the lock once the flag is set. Two threads can both pass this check,
        // so it is repeated inside synchronized.
        if (encryptedPreferences.getBoolean(KEY_MIGRATED, false)) return encryptedPreferences
        synchronized(this) {
            if (encryptedPreferences.getBoolean(KEY_MIGRATED, false)) return encryptedPreferences
            // Takes a snapshot of every legacy entry. Types that are not matched below are skipped
            // without being copied.
            val legacy = legacyPreferences.all
            if (legacy.isNotEmpty()) {
                encryptedPreferences.edit {
                    for ((key, value) in legacy) {
                        when (value) {
                            is String -> putString(key, value)
                            is Boolean -> putBoolean(key, value)
                            is Int -> putInt(key, value)
                            is Long -> putLong(key, value)
                            is Float -> putFloat(key, value)
                            is Set<*> -> putStringSet(key, value as Set<String>)
                        }
                    }
                    // The flag goes into the same edit batch as the copied entries, so it is not
                    // written apart from the data it marks.
                    putBoolean(KEY_MIGRATED, true)
                }
                // The legacy store is emptied only after the encrypted edit has been issued.
                legacyPreferences.edit { clear() }
            } else {
                // With nothing to move, only the flag is set, so the legacy store is not read
                // again.
                encryptedPreferences.edit { putBoolean(KEY_MIGRATED, true) }
            }
        }
        return encryptedPreferences
    }

    /**
     * 获取 access token。
     */
    val accessToken: String
        get() = getMigratedPreferences().getString("accessToken", "").toString()

    /**
     * Holds the text written by saveAccessToken, in pattern yyyy-MM-dd HH:mm:ss with the device
     * default locale. It is empty if no token was ever saved.
     */
    val accessTokenTime: String
        get() = getMigratedPreferences().getString("accessTokenTime", "").toString()

    /**
     * 保存 access token，并记录当前时间为签发时间。
     */
    fun saveAccessToken(accessToken: String) {
        // Token and time go in one edit, so they are written together.
        getMigratedPreferences().edit {
            putString("accessToken", accessToken)
            putString(
                "accessTokenTime",
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(Calendar.getInstance().time),
            )
        }
    }

    /**
     * 获取 refresh token。
     */
    val refreshToken: String
        get() = getMigratedPreferences().getString("refreshToken", "").toString()

    /**
     * 清除登录态：
     *  - 持 [credentialLock] 并自增 [credentialSession]，供写入方识别清除前开始的写入；
     *  - 移除 access/access 时间/refresh 三字段。
     */
    fun clearCredentials() {
        synchronized(lock) {
            // A writer that captured credentialSession before this point sees a different value
            // afterwards, for example 3 against 4.
            ++tokenVersion
            // Access fields and the refresh token are removed in two separate apply batches, each
            // through the migrated store.
            val editor = getMigratedPreferences().edit()
            editor.remove("accessToken")
            editor.remove("accessTokenTime")
            editor.apply()
            val refreshEditor = getMigratedPreferences().edit()
            refreshEditor.remove("refreshToken")
            refreshEditor.apply()
        }
    }

    /**
     * 获取 Agora App ID。
     */
    val agoraAppId: String
        get() = getMigratedPreferences().getString("agoraAppId", "").orEmpty()

    val agoraConfigVersion: String
        get() = getMigratedPreferences().getString("agoraConfigVersion", "").orEmpty()

    /**
     * 读取最后一次保存的真实地理位置。
     * 含个人精确经纬度，落于加密存储区（[getMigratedPreferences]）。
     */
    val latestRealLocation: LocationSnapshot?
        get() {
            // If either coordinate is missing or cannot be parsed as a Double, no snapshot is
            // returned. Both are stored as strings.
            val latitude = getMigratedPreferences().getString(KEY_LATEST_REAL_LOCATION_LATITUDE, null)?.toDoubleOrNull() ?: return null
            val longitude = getMigratedPreferences().getString(KEY_LATEST_REAL_LOCATION_LONGITUDE, null)?.toDoubleOrNull() ?: return null
            // A missing accuracy becomes Double.MAX_VALUE and a missing receivedAt becomes 0. The
            // source is always APP_CACHE.
            return LocationSnapshot(
                latitude = latitude,
                longitude = longitude,
                accuracy = getMigratedPreferences().getString(KEY_LATEST_REAL_LOCATION_ACCURACY, null)?.toDoubleOrNull() ?: Double.MAX_VALUE,
                receivedAt = getMigratedPreferences().getLong(KEY_LATEST_REAL_LOCATION_RECEIVED_AT, 0L),
                source = LocationSnapshotSource.APP_CACHE,
                elapsedRealtimeNanos = null
            )
        }

    /**
     * 获取版本检查结果；仅当记录的构建标识与当前构建一致时有效。
     */
    val appVersionStatus: Int
        get() {
            val prefs = getMigratedPreferences()
            val checkedBuild = prefs.getString(KEY_CHECKED_BUILD, null)
            // Any stored build marker other than this literal, including none, yields 0 whatever
            // status is stored.
            if (checkedBuild != "20261118:1434 1231") return 0
            // Out-of-range stored values such as 5 or -1 also fall back to 0.
            return prefs.getInt(KEY_VERSION_STATUS, 0).takeIf { it in 0..2 } ?: 0
        }

  /**
   * 获取设备唯一标识，不存在时生成并保存。
   */
  fun getOrCreateSmsDeviceId(): String {
      var deviceId = getMigratedPreferences().getString(KEY_SMS_DEVICE_ID, null)
      // A blank stored id counts as missing and is replaced.
      if (deviceId.isNullOrBlank()) {
        // A UUID with hyphens removed gives 32 hex characters.
        deviceId = java.util.UUID.randomUUID().toString().replace("-", "")
        getMigratedPreferences().edit { putString(KEY_SMS_DEVICE_ID, deviceId) }
      }
      return deviceId
    }

  val mapboxWarmupVersion: String
    get() = getMigratedPreferences().getString("mapbox_warmup_version", "").orEmpty()

    /**
     * These members live in the companion, so every LocalData instance shares the same lock and
     * counter.
     */
    companion object {
        /** token 写入与 [clearCredentials] 的互斥锁。 */
        internal val lock = Any()
        // This counter is only written inside synchronized(lock), in
        // clearCredentials.
        internal var tokenVersion: Long = 0L

        // Opens the private preferences file named task.
        @JvmStatic
        fun openTaskPreferences(localData: LocalData): SharedPreferences =
            localData.context.getSharedPreferences("task", Context.MODE_PRIVATE)

        // Lets callers outside the class reach the private encrypted-store builder.
        @JvmStatic
        fun createSecurePreferences(localData: LocalData): SharedPreferences = localData.createSecurePreferences()

        // This flag is stored in the encrypted store. The migration check reads it first.
        private const val KEY_MIGRATED = "pref_migrated_to_encrypted_v1"
        private const val KEY_CHECKED_BUILD = "app_version_checked_build"
        private const val KEY_VERSION_STATUS = "app_version_status"
        private const val KEY_SMS_DEVICE_ID = "sms_device_id"
        private const val KEY_LATEST_REAL_LOCATION_LATITUDE = "latest_real_location_latitude"
        private const val KEY_LATEST_REAL_LOCATION_LONGITUDE = "latest_real_location_longitude"
        private const val KEY_LATEST_REAL_LOCATION_ACCURACY = "latest_real_location_accuracy"
        private const val KEY_LATEST_REAL_LOCATION_RECEIVED_AT = "latest_real_location_received_at"
    }

}
