/*
 * Keeps one shared location state for the app. Consumers register a tracking mode with acquire and
 * drop it with release. refreshState then re-reads the privacy flag, permissions, provider status
 * and cached fixes, and starts, switches or stops the LocationSourceRunner to match the strongest
 * requested mode. The runner feeds fixes back through handleLocationSnapshot and handleGameSample,
 * which merge them into the StateFlow fields lastKnownRealLocation, currentBestLocation,
 * displayLocation and latestGameSample. The consumer map is read both by the freshness window and
 * by the tracking decision, and a broadcast receiver plus a 30-second loop refresh the state while
 * any consumer is registered.
 */
package com.dalbenex.eltatec.location

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.dalbenex.eltatec.data.local.LocalData
import com.dalbenex.eltatec.utils.LocationCoordinator
import com.dalbenex.eltatec.utils.LocationSnapshot
import com.dalbenex.eltatec.utils.LocationSnapshotSource
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Singleton
class AppLocationManager @Inject constructor(
    @param:ApplicationContext @JvmField internal val context: Context,
    private val localData: LocalData
) {
    companion object {
        /**
         * Returns the snapshot only if LocationCoordinator.isFresh accepts it with its default
         * age. Otherwise it returns a DEFAULT-source snapshot at fixed coordinates, with
         * Double.MAX_VALUE and 0L in the next two fields, so callers never receive null.
         */
        fun withFallbackLocation(locationSnapshot: LocationSnapshot?): LocationSnapshot {
            // 没有可用定位时使用默认坐标
            return locationSnapshot?.takeIf { LocationCoordinator.isFresh(it) }
                ?: LocationSnapshot(
                    30.2568907,
                    120.159938,
                    Double.MAX_VALUE,
                    0L,
                    LocationSnapshotSource.DEFAULT,
                    null
                )
        }

        @JvmStatic
        fun createLocationSourceRunner(manager: AppLocationManager): LocationSourceRunner {
            // Passes the manager's private scope and attribution context to the runner. Selected
            // fixes go to handleLocationSnapshot, and the runner's onFreshFix callback goes to
            // handleGameSample.
            return LocationSourceRunner(
                context = manager.locationContext,
                localData = manager.localData,
                scope = manager.scope,
                onLocationSelected = manager::handleLocationSnapshot,
                onFreshFix = manager::handleGameSample
            )
        }
    }

    /**
     * On API 30 (R) and later, location calls run under an attribution context tagged "user".
     * Older versions use the application context as is.
     */
    private val locationContext: Context by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.createAttributionContext("user")
        } else {
            context
        }
    }

    /**
     * The 30-second polling loop runs on the main thread. SupervisorJob keeps one failed child
     * from cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    /**
     * Acquiring again with the same consumer replaces its mode rather than adding a second entry.
     */
    private val consumers = ConcurrentHashMap<LocationConsumer, LocationTrackingMode>()
    /**
     * The runner is built on first use, which is the hasActiveProvider call in the refreshState
     * run from init.
     */
    private val locationSourceRunner by lazy { createLocationSourceRunner(this) }
    private val _state = MutableStateFlow(AppLocationState())
    val state: StateFlow<AppLocationState> = _state.asStateFlow()

    /**
     * Non-null only between the first acquire and the release that empties the consumer map.
     */
    private var systemObserverJob: Job? = null
    /**
     * Guards against registering or unregistering systemObserver twice.
     */
    private var receiverRegistered = false
    /**
     * Holds the last gate line logged, so tracking_gate is written only when it changes.
     */
    private var lastGateLog: String? = null
    /**
     * Re-runs refreshState on provider or location-mode broadcasts, so a toggled system switch
     * takes effect without waiting for the poll.
     */
    private val systemObserver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            LocationDiagnostics.log("manager", "system_change", "action=${intent?.action}")
            refreshState()
        }
    }

    /**
     * Fills permission and cached-location fields before any consumer exists. With an empty map,
     * shouldTrack is false and the runner is stopped.
     */
    init {
        refreshState()
    }

    /**
     * For example, a Continuous consumer joining a Significant one raises the runner to Continuous
     * and shortens the freshness window from 600 to 120 seconds.
     */
    fun acquire(consumer: LocationConsumer, mode: LocationTrackingMode) {
        LocationDiagnostics.log(
            "manager",
            "acquire",
            "consumer=$consumer mode=$mode build=20261118/20261118 trace=location-v7-unified-map"
        )
        consumers[consumer] = mode
        if (!receiverRegistered) {
            val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION).apply {
                addAction(LocationManager.MODE_CHANGED_ACTION)
            }
            // RECEIVER_NOT_EXPORTED blocks broadcasts sent by other apps; system broadcasts still
            // arrive.
            ContextCompat.registerReceiver(context, systemObserver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }
        if (systemObserverJob == null) {
            // 每 30 秒刷新一次系统定位状态
            systemObserverJob = scope.launch {
                while (true) {
                    delay(30_000L)
                    refreshState()
                }
            }
        }
        refreshState()
    }

    /**
     * Releasing an unknown consumer only triggers a refresh. When the last consumer leaves, the
     * observers are torn down, and refreshState stops the runner because shouldTrack needs a
     * consumer.
     */
    fun release(consumer: LocationConsumer) {
        LocationDiagnostics.log("manager", "release", "consumer=$consumer")
        consumers.remove(consumer)
        if (consumers.isEmpty()) {
            systemObserverJob?.cancel()
            systemObserverJob = null
            if (receiverRegistered) {
                context.unregisterReceiver(systemObserver)
            }
            receiverRegistered = false
        }
        refreshState()
    }

    /**
     * Runs in two stages. Any valid fix may update the persistent lastKnownRealLocation regardless
     * of age; only fixes current for the active modes may replace currentBestLocation and
     * displayLocation.
     */
    private fun handleLocationSnapshot(snapshot: LocationSnapshot) {
        if (LocationCoordinator.isValid(snapshot)) {
            val oldPersistent = _state.value.lastKnownRealLocation?.takeIf(LocationCoordinator::isValid)
            // 旧底图来自 app_cache 且新样本带 elapsedRealtimeNanos 时直接采用新样本
            val preserveOldPersistent = oldPersistent?.source ==
                LocationSnapshotSource.APP_CACHE &&
                snapshot.elapsedRealtimeNanos != null
            // When the flag is set, selectBetter is skipped entirely, so an APP_CACHE base is
            // replaced even where the comparison would have kept it.
            val better = if (preserveOldPersistent) {
                snapshot
            } else {
                LocationCoordinator.selectBetter(oldPersistent, snapshot)
            }
            _state.value = _state.value.copy(lastKnownRealLocation = better)
        }
        // Stale fixes stop here, after the persistent base has been updated but before current or
        // the game sample is touched.
        if (!isSnapshotCurrent(snapshot)) {
            LocationDiagnostics.log(
                "manager",
                "drop_not_current",
                LocationDiagnostics.describeFix(snapshot)
            )
            return
        }
        // recordFreshSample filters by FRESH source on its own, so cached or default fixes fall
        // through harmlessly.
        recordFreshSample(snapshot)
        val currentFix = _state.value.currentBestLocation
            ?.takeIf(::isSnapshotCurrent)
        val selected = if (
            currentFix?.source == LocationSnapshotSource.APP_CACHE &&
            snapshot.elapsedRealtimeNanos != null
        ) {
            snapshot
        } else {
            LocationCoordinator.selectBetter(currentFix, snapshot)
        }
        // When selectBetter keeps the existing fix, state is left unchanged and only a log line is
        // written.
        if (selected == currentFix) {
            LocationDiagnostics.log(
                "manager",
                "keep_previous",
                "candidate={${LocationDiagnostics.describeFix(snapshot)}} " +
                    "current={${LocationDiagnostics.describeFix(currentFix)}}"
            )
            return
        }
        LocationDiagnostics.log(
            "manager",
            "publish",
            LocationDiagnostics.describeFix(selected) +
                " consumers=${consumers.keys}"
        )
        // displayLocation is derived from selected, so the two change together on this path.
        _state.value = _state.value.copy(
            currentBestLocation = selected,
            displayLocation = withFallbackLocation(selected)
        )
    }

    /**
     * This path only updates latestGameSample; it never touches current, display or persistent
     * fixes.
     */
    private fun handleGameSample(snapshot: LocationSnapshot) {
        recordFreshSample(snapshot)
    }

    /**
     * 只接受当前模式下仍有效的 FRESH 样本 且接收时间须晚于已记录的现场样本
     */
    private fun recordFreshSample(locationSnapshot: LocationSnapshot) {
        if (!isSnapshotCurrent(locationSnapshot) ||
            locationSnapshot.source != LocationSnapshotSource.FRESH
        ) {
            return
        }
        // A missing sample counts as 0L, so the first fix with a positive receivedAt is accepted.
        // For example, with a stored receivedAt of 1000, a fix received at 900 is ignored, so late
        // delivery cannot move the sample backwards.
        if (locationSnapshot.receivedAt > (_state.value.latestGameSample?.receivedAt ?: 0L)) {
            _state.value = _state.value.copy(latestGameSample = locationSnapshot)
        }
    }

    /**
     * 所有活跃消费方都为 Significant 时使用节能 600 秒窗口 其余情况使用 120 秒最大年龄
     * 该判断不读取新定位 只决定是否允许更换既有 current 与地图显示点
     */
    private fun isSnapshotCurrent(locationSnapshot: LocationSnapshot): Boolean {
        // For example, consumers {A: Significant, B: Significant} give 600 000 ms, and adding C:
        // Continuous gives 120 000 ms. An empty map would pass all(), so isNotEmpty keeps it at
        // 120 s.
        val energyModeOnly = consumers.isNotEmpty() && consumers.values.all { mode ->
            mode == LocationTrackingMode.Significant
        }
        return LocationCoordinator.isFresh(
            locationSnapshot,
            maxAgeMillis = if (energyModeOnly) {
                600_000L
            } else {
                120_000L
            }
        )
    }

    /**
     * Writes every derived field to _state first; the gating below then reads those values back
     * from _state.value.
     */
    fun refreshState() {
        val privacyAgreed = localData.getMigratedPreferences()
            .getBoolean("privacy_policy_agreed", false)
        val hasPermission = LocationCoordinator.hasLocationPermission(context)
        val serviceEnabled = locationSourceRunner.hasActiveProvider()
        val localRealLocation = localData.latestRealLocation
        // 持久底图超过有效期后不再参与比较
        val retainedPersistent = _state.value.lastKnownRealLocation
            ?.takeIf(LocationCoordinator::isValid)
        // Only a base lacking elapsedRealtimeNanos, or an absent one, is compared against
        // localData.latestRealLocation. A base carrying that field is kept as is.
        val normalizedPersistent = if (retainedPersistent?.elapsedRealtimeNanos == null) {
            LocationCoordinator.selectBetter(
                retainedPersistent,
                localRealLocation?.takeIf(LocationCoordinator::isValid)
            )
        } else {
            retainedPersistent
        }
        LocationDiagnostics.log("manager", "cache", LocationDiagnostics.describeFix(localRealLocation))
        // Uses the same rule as the persistent base but with the mode-dependent window.
        // currentBestLocation can therefore drop to null as it ages, and display then falls back
        // to the default point.
        val retainedBest = _state.value.currentBestLocation
            ?.takeIf { isSnapshotCurrent(it) }
        val normalizedBest = if (retainedBest?.elapsedRealtimeNanos == null) {
            LocationCoordinator.selectBetter(
                retainedBest,
                localRealLocation?.takeIf { isSnapshotCurrent(it) }
            )
        } else {
            retainedBest
        }
        val normalizedDisplay = withFallbackLocation(normalizedBest)
        _state.value = _state.value.copy(
            currentBestLocation = normalizedBest,
            // 未同意隐私政策、无定位权限或定位服务关闭时不保留现场样本
            latestGameSample = if (privacyAgreed && hasPermission && serviceEnabled) {
                _state.value.latestGameSample
            } else {
                null
            },
            displayLocation = normalizedDisplay,
            isPrivacyPolicyAgreed = privacyAgreed,
            hasUsableLocationPermission = hasPermission,
            isLocationServiceEnabled = serviceEnabled,
            activeConsumers = consumers.keys.toSet(),
            hasPreciseLocationPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED,
            hasBackgroundLocationPermission = hasPermission &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED),
            lastKnownRealLocation = normalizedPersistent
        )
        // The strongest requested mode wins in this priority order. With no consumers it defaults
        // to AcquireBestAvailable, though shouldTrack is then false.
        val trackingMode = when {
            LocationTrackingMode.PreciseGame in consumers.values ->
                LocationTrackingMode.PreciseGame
            LocationTrackingMode.Continuous in consumers.values ->
                LocationTrackingMode.Continuous
            LocationTrackingMode.AcquireBestAvailable in consumers.values ->
                LocationTrackingMode.AcquireBestAvailable
            LocationTrackingMode.Significant in consumers.values ->
                LocationTrackingMode.Significant
            else -> LocationTrackingMode.AcquireBestAvailable
        }
        val shouldTrack = consumers.isNotEmpty() &&
            _state.value.isPrivacyPolicyAgreed &&
            _state.value.hasUsableLocationPermission &&
            _state.value.isLocationServiceEnabled
        val gateLog = "privacy=${_state.value.isPrivacyPolicyAgreed} " +
            "fine=${ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED} " +
            "coarse=${ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED} " +
            "service=${_state.value.isLocationServiceEnabled} " +
            "consumers=$consumers mode=$trackingMode shouldTrack=$shouldTrack"
        // refreshState runs every 30 seconds and on each broadcast, so unchanged gate lines are
        // not repeated.
        if (lastGateLog != gateLog) {
            LocationDiagnostics.log("manager", "tracking_gate", gateLog)
            lastGateLog = gateLog
        }
        LocationDiagnostics.log(
            "manager",
            "state",
            "current={${LocationDiagnostics.describeFix(_state.value.currentBestLocation)}} default=${_state.value.displayLocation?.isDefaultSource == true}"
        )

        if (shouldTrack) {
            // A running runner is restarted in the new mode. An idle one only has its mode set,
            // and the start call below then uses it.
            if (locationSourceRunner.trackingMode != trackingMode) {
                if (locationSourceRunner.isActive) {
                    locationSourceRunner.stop()
                    locationSourceRunner.start(trackingMode)
                } else {
                    locationSourceRunner.trackingMode = trackingMode
                }
            }
            // The isTracking flag in state, not runner.isActive, decides whether start is called.
            if (!_state.value.isTracking) {
                locationSourceRunner.start(trackingMode)
                _state.value = _state.value.copy(activeConsumers = consumers.keys.toSet(), isTracking = true)
            } else {
                _state.value = _state.value.copy(activeConsumers = consumers.keys.toSet())
            }
        } else {
            // stop is called even when nothing is running, as in the init refresh. displayLocation
            // is recomputed from the retained current fix.
            locationSourceRunner.stop()
            _state.value = _state.value.copy(
                displayLocation = withFallbackLocation(_state.value.currentBestLocation),
                activeConsumers = consumers.keys.toSet(),
                isTracking = false
            )
        }
    }
}
