/*
 * Keeps one best device location fix current by running several sources side by side: Android
 * LocationManager providers (continuous listeners, plus one-shot current-location requests on
 * Android R and later), their cached last-known fixes, and the Play services fused client as a
 * fallback. Every fix goes through receive, which drops fixes from old runs or stopped sources and
 * lets LocationCoordinator choose between the fix and latestSnapshot. Winners go to
 * onLocationSelected and are persisted with throttling. start takes a new run id that every
 * callback captures, and stop bumps the id so late callbacks are ignored. A coroutine loop started
 * by start re-subscribes sources whenever the best fix goes stale or is too coarse.
 */
package com.dalbenex.eltatec.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.dalbenex.eltatec.data.local.LocalData
import com.dalbenex.eltatec.utils.LocationCoordinator
import com.dalbenex.eltatec.utils.LocationSnapshot
import com.dalbenex.eltatec.utils.LocationSnapshotSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LocationSourceRunner(
    @JvmField internal val context: Context,
    private val localData: LocalData,
    internal val scope: CoroutineScope,
    private val onLocationSelected: (LocationSnapshot) -> Unit,
    private val onFreshFix: (LocationSnapshot) -> Unit
) {
    private val locationContext by lazy { context }
    /**
     * Resolved once on first use, and a null result (no location service) is cached by lazy as
     * well.
     */
    private val androidLocationManager by lazy { fetchLocationManager(this) }

    companion object {
        /** The system's location manager, reached through the runner's context (null where there is none). */
        @JvmStatic
        fun fetchLocationManager(runner: LocationSourceRunner): LocationManager? =
            runner.locationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    /**
     * Created on the first startGmsTracking and cleared by stopGmsTracking; receive drops "gms"
     * and "gms-current" fixes while this is null.
     */
    @JvmField internal var gmsClient: FusedLocationProviderClient? = null
    /**
     * Non-null means a Play services subscription exists, and startGmsTracking returns early while
     * it is set. Callbacks compare themselves to it by identity, so results reaching a replaced
     * callback are ignored.
     */
    internal var gmsCallback: LocationCallback? = null
    /**
     * Token of the in-flight Play services getCurrentLocation call; while it is set no second
     * one-shot request is issued.
     */
    @JvmField internal var currentRequestSource: CancellationTokenSource? = null
    /**
     * Continuous listeners keyed by provider name. A key's presence is what lets receive accept
     * fixes labelled with that provider.
     */
    private val activeListeners = LinkedHashMap<String, LocationListenerCompat>()
    /**
     * One-shot current-location requests keyed by provider name. receive also treats a key here as
     * a live source.
     */
    @JvmField internal val activeSignals = LinkedHashMap<String, CancellationSignal>()
    private var trackingJob: Job? = null
    /**
     * Incremented by both start and stop, so ids held by callbacks stop matching after stop; for
     * example start gives run 1, stop makes it 2, and the next start gives run 3.
     */
    private var activeRun: Long = 0L
    /**
     * Best fix chosen in the current run; start resets it to null.
     */
    private var latestSnapshot: LocationSnapshot? = null

    var isActive = false
        private set
    /**
     * Rotation index into getFallbackProviders used by recovery in Significant mode; start sets it
     * to 1 after subscribing.
     */
    private var fallbackCursor = 0

    /**
     * Last snapshot handed to persistLatestLocation's writer, used to skip writing the same value
     * twice.
     */
    private var persistedSnapshot: LocationSnapshot? = null
    /**
     * SystemClock.elapsedRealtime of the last accepted persist; 0 means nothing has been persisted
     * yet.
     */
    private var lastPersistAt: Long = 0L
    /**
     * Last write coroutine; each new write joins it first so preference writes land in selection
     * order.
     */
    private var pendingPersistJob: Job? = null

    /**
     * Set by start, but read again at every decision, including each pass of the recovery loop.
     */
    var trackingMode = LocationTrackingMode.AcquireBestAvailable

    /**
     * Prefixes every message with the current run id and mode, so log lines from different runs
     * can be told apart.
     */
    internal fun logState(
        message: String
    ) {
        LocationDiagnostics.log(
            scope = "source",
            event = "state",
            message = "run=$activeRun mode=$trackingMode $message"
        )
    }

    /**
     * An exception from LocationCoordinator becomes an empty list, so callers subscribe nothing
     * instead of failing.
     */
    private fun getProviders(): List<String> =
        runCatching {
            LocationCoordinator.getLocationProviders(
                androidLocationManager
            )
        }.getOrElse {
            logState(
                "providers_failed error=${it::class.java.simpleName}"
            )
            emptyList()
        }

    /**
     * True only between start and stop, and only for the id handed out by the latest start.
     */
    internal fun isRunActive(runId: Long): Boolean {
        return isActive && activeRun == runId
    }

    /**
     * Fine or coarse permission is enough. Without either, all native and Play services sources
     * are torn down as a side effect before returning false, which is why callers can simply
     * return on false.
     */
    private fun ensureLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        return if (fine || coarse) {
            true
        } else {
            stopNativeProviders(emptySet())
            stopGmsTracking()
            logState("location_permission_missing")
            false
        }
    }

    /**
     * True when any listed provider other than passive is present; any exception gives false.
     * Location permission is not checked here.
     */
    fun hasActiveProvider(): Boolean {
        return try {
            val providers = LocationCoordinator.getLocationProviders(
                androidLocationManager
            )
            LocationDiagnostics.log(
                scope = "source",
                event = "system_providers",
                message = "providers=$providers managerPresent=${androidLocationManager != null}"
            )
            providers.any { it != LocationManager.PASSIVE_PROVIDER }
        } catch (error: Throwable) {
            logState(
                "system_state_failed error=${error::class.java.simpleName}"
            )
            false
        }
    }

    /**
     * Accuracy limit is 3,000 m in Significant mode and 100 m otherwise. Holding only coarse
     * permission accepts any accuracy. Example: a 250 m fix with fine permission fails in
     * AcquireBestAvailable but passes in Significant.
     */
    private fun isSnapshotAcceptable(snapshot: LocationSnapshot?): Boolean {
        if (snapshot == null) return false

        val hasOnlyCoarsePermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED

        val maxAccuracy = when (trackingMode) {
            LocationTrackingMode.Significant -> 3_000.0
            else -> 100.0
        }

        return snapshot.accuracy <= maxAccuracy || hasOnlyCoarsePermission
    }

    /**
     * Entry point for every fix from every source, with label naming the source. Stamping happens
     * on the calling thread, while filtering, selection and state changes run in a coroutine on
     * scope.
     */
    internal fun receive(
        location: Location,
        source: LocationSnapshotSource,
        runId: Long,
        label: String
    ) {
        // A zero or negative stamp is treated as absent, and location.time is used instead.
        val elapsedTime =
            location.elapsedRealtimeNanos
                .takeIf { it > 0L }
        // Convert the fix's elapsed-realtime stamp to wall-clock time when available.
        val receivedAt =
            if (elapsedTime == null) {
                location.time
            } else {
                // Age of the fix is subtracted from the current wall clock; for example, with
                // elapsed realtime now at 50 s and the fix stamped at 48 s, the age is 2,000 ms
                // and receivedAt is now minus 2,000.
                System.currentTimeMillis() -
                        (SystemClock.elapsedRealtimeNanos() - elapsedTime) / 1_000_000L
            }

        val snapshot =
            LocationSnapshot(
                latitude = location.latitude,
                longitude = location.longitude,
                accuracy =
                    if (location.hasAccuracy()) {
                        location.accuracy.toDouble()
                    } else {
                        // A fix without accuracy gets the largest double, so it fails both
                        // accuracy limits unless only coarse permission is held.
                        Double.MAX_VALUE
                    },
                receivedAt = receivedAt,
                source = source,
                elapsedRealtimeNanos = elapsedTime
            )

        // Diagnostic logging only; it does not affect selection.
        scope.launch {
            if (isRunActive(runId)) {
                LocationDiagnostics.log(
                    scope = "source",
                    event = "$label/platform",
                    message =
                        "run=$runId fix=${snapshot.receivedAt} rawFix=${location.time} androidProvider=${location.provider} " +
                                "mock=${location.isFromMockProvider} hasAccuracy=${location.hasAccuracy()} " +
                                "elapsedAgeMs=${
                                    (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
                                }"
                )
            }
        }

        // Fixes carry the run id of the subscription that produced them, so anything queued before
        // a stop or restart is dropped here.
        scope.launch {
            if (!isRunActive(runId)) {
                LocationDiagnostics.log(
                    scope = "source",
                    event = "$label/drop_late",
                    message = "callbackRun=$runId activeRun=$activeRun"
                )
                return@launch
            }

            // Can tear down every source if permission was revoked since subscribing.
            if (!ensureLocationPermission()) return@launch

            // Labels such as "gps-cache" and "gms" are not in this list, so cached and Play
            // services fixes skip the live-listener check below.
            val isNative =
                label in
                        listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            // Drops a fix from a native provider that was stopped after its callback was queued.
            if (isNative && !activeListeners.containsKey(label) && !activeSignals.containsKey(label))
                return@launch

            // Drops Play services fixes that arrive after stopGmsTracking cleared the client.
            if ((label == "gms" || label == "gms-current") && gmsClient == null) {
                return@launch
            }

            LocationDiagnostics.log(
                scope = "source",
                event = "$label/receive",
                message = "run=$runId ${LocationDiagnostics.describeFix(snapshot)}"
            )

            if (!LocationCoordinator.isValid(snapshot)) {
                logState("$label drop_invalid ${LocationDiagnostics.describeFix(snapshot)}")
                return@launch
            }

            // In PreciseGame, every valid live fix reaches onFreshFix before selection, even if it
            // later loses to latestSnapshot.
            if (
                snapshot.source == LocationSnapshotSource.FRESH &&
                trackingMode == LocationTrackingMode.PreciseGame
            ) {
                onFreshFix(snapshot)
            }

            // A null result from selectBetter ends handling of this fix.
            val selected = LocationCoordinator.selectBetter(latestSnapshot, snapshot) ?: return@launch

            // Stopping other sources is considered only when the new fix won and its source is
            // still live. Cache labels never match here, so a cached fix never shuts anything
            // down.
            if (selected == snapshot && (activeListeners.containsKey(label) || activeSignals.containsKey(label) || ((label == "gms" || label == "gms-current") && gmsClient != null))) {
                // The fix must be at most 10 s old and within the accuracy limit of
                // isSnapshotAcceptable.
                val satisfiesTarget =
                    LocationCoordinator.isFresh(
                        snapshot,
                        10_000L
                    ) && isSnapshotAcceptable(snapshot)

                // A good enough fix lets the other sources stop.
                if (satisfiesTarget) {
                    // PreciseGame always keeps gps running, and keeps fused too when gps produced
                    // the winning fix; for example a winning gps fix keeps {gps, fused} and stops
                    // network and Play services.
                    val keep =
                        if (trackingMode == LocationTrackingMode.PreciseGame) {
                            buildSet {
                                add(LocationManager.GPS_PROVIDER)
                                if (label == LocationManager.GPS_PROVIDER) {
                                    add(LocationManager.FUSED_PROVIDER)
                                }
                            }
                        } else {
                            emptySet()
                        }

                    when {
                        // A Play services winner stops native sources outside keep, but Play
                        // services itself keeps running.
                        label.startsWith("gms") -> {
                            stopNativeProviders(keep)
                        }
                        // A native winner keeps itself plus keep and stops Play services entirely.
                        label in listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER) -> {
                            stopNativeProviders(keep + label)
                            stopGmsTracking()
                        }
                    }
                }
            }

            // Previous best kept: nothing is persisted or reported.
            if (selected == latestSnapshot) {
                LocationDiagnostics.log(
                    scope = "source",
                    event = "$label/keep_previous",
                    message = "run=$runId candidate={${LocationDiagnostics.describeFix(snapshot)}} selected={${LocationDiagnostics.describeFix(latestSnapshot)}}"
                )
                return@launch
            }

            latestSnapshot = selected

            LocationDiagnostics.log(
                scope = "source",
                event = "$label/selected",
                message = "run=$runId ${LocationDiagnostics.describeFix(selected)}"
            )

            // Not forced, so at most one write per 10 s; stop forces the final write.
            persistLatestLocation(false)
            onLocationSelected(selected)
        }
    }

    /**
     * Runs only for the active run, with Play services reporting SUCCESS, with permission, and
     * with no existing subscription. It then requests the cached last location, subscribes to
     * updates, and makes a one-shot current-location request.
     */
    private fun startGmsTracking(runId: Long) {
        if (!isRunActive(runId)) return

        val gmsStatus =
            runCatching {
                GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context)
            }.getOrDefault(-1)
        logState("gms_fallback availability=$gmsStatus")

        if (gmsStatus != ConnectionResult.SUCCESS) return

        if (!ensureLocationPermission()) return

        // Recovery calls this on every pass, so while subscribed it returns here; no new one-shot
        // request is made either.
        if (gmsCallback != null) return

        try {
            val client =
                gmsClient ?: LocationServices.getFusedLocationProviderClient(locationContext).also {
                    gmsClient = it
                }

            if (gmsCallback == null) {
                logState("gms subscribe_request")
                client.lastLocation
                    .addOnSuccessListener { loc ->
                        loc?.let {
                            // Cached Play services fix is marked SYSTEM_LAST but labelled "gms",
                            // so it passes the gmsClient check in receive.
                            receive(it, LocationSnapshotSource.SYSTEM_LAST, runId, "gms")
                        }
                    }.addOnFailureListener {
                        onGmsFailure("cache", runId, it)
                    }

                val callback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        // Ignores results delivered to a callback that has been replaced or
                        // cleared; run checks are left to receive.
                        if (gmsCallback !== this) return
                        result.locations.forEach {
                            receive(it, LocationSnapshotSource.FRESH, runId, "gms")
                        }
                    }

                    override fun onLocationAvailability(availability: LocationAvailability) {
                        if (!isRunActive(runId) || gmsCallback !== this) return

                        logState("gms location_available=${availability.isLocationAvailable}")
                    }
                }

                val isSignificant =
                    trackingMode == LocationTrackingMode.Significant

                // Significant: 5 min interval, balanced power, updates at least 500 m apart,
                // batching delay up to 10 min. Otherwise: 1 s interval, high accuracy, updates as
                // fast as 500 ms, no batching, no distance limit.
                val interval =
                    if (isSignificant) 300_000L else 1_000L
                val request =
                    LocationRequest.Builder(
                        if (isSignificant) {
                            Priority.PRIORITY_BALANCED_POWER_ACCURACY
                        } else {
                            Priority.PRIORITY_HIGH_ACCURACY
                        },
                        interval
                    ).apply {
                        setMinUpdateIntervalMillis(
                            if (isSignificant) interval else 500L
                        )

                        setMaxUpdateDelayMillis(
                            if (isSignificant) interval * 2L else 0L
                        )

                        setMinUpdateDistanceMeters(
                            if (isSignificant) 500f else 0f
                        )
                    }.build()

                // Assigned before subscribing, so the guard above holds while the request is
                // pending and the failure handler can check identity.
                gmsCallback = callback

                client.requestLocationUpdates(
                    request,
                    callback,
                    Looper.getMainLooper()
                ).addOnSuccessListener {
                    if (isRunActive(runId)) {
                        logState("gms subscribed")
                    }
                }.addOnFailureListener { error ->
                    scope.launch {
                        // Clears the callback only if it is still the current one, so a later
                        // recovery pass can try to subscribe again.
                        if (isRunActive(runId) && gmsCallback === callback) {
                            gmsCallback = null
                            onGmsFailure("subscription", runId, error)
                        }
                    }
                }
            }

            // One-shot fix at the same priority as the subscription. The token is cleared on
            // completion only if no newer request replaced it.
            if (currentRequestSource == null) {
                val source = CancellationTokenSource()
                currentRequestSource = source
                logState("gms current_request")

                client.getCurrentLocation(
                    if (trackingMode == LocationTrackingMode.Significant) {
                        Priority.PRIORITY_BALANCED_POWER_ACCURACY
                    } else {
                        Priority.PRIORITY_HIGH_ACCURACY
                    },
                    source.token
                ).addOnSuccessListener { loc ->
                    if (currentRequestSource === source) {
                        currentRequestSource = null
                    }
                    loc?.let {
                        receive(it, LocationSnapshotSource.FRESH, runId, "gms-current")
                    }
                }.addOnFailureListener { error ->
                    if (currentRequestSource === source) {
                        currentRequestSource = null
                    }
                    onGmsFailure("current", runId, error)
                }
            }
        } catch (e: SecurityException) {
            // Tears down Play services, then re-checks permission, which also tears down native
            // sources if permission is gone.
            stopGmsTracking()
            ensureLocationPermission()
            onGmsFailure("permission_denied", runId, e)
        } catch (e: Exception) {
            // Other failures undo the partial subscription best-effort but keep gmsClient for the
            // next attempt.
            runCatching { gmsCallback?.let { gmsClient?.removeLocationUpdates(it) } }

            gmsCallback = null
            currentRequestSource?.cancel()
            currentRequestSource = null
            onGmsFailure("request", runId, e)
        }
    }

    /**
     * Logs on scope and ignores failures from runs that are no longer active. A SecurityException
     * re-checks permission, which may tear down every source.
     */
    internal fun onGmsFailure(
        phase: String,
        runId: Long,
        error: Exception?
    ) {
        scope.launch {
            if (!isRunActive(runId)) return@launch

            if (error is SecurityException) {
                ensureLocationPermission()
            }

            logState(
                "gms $phase ${
                    error?.let { LocationDiagnostics.describeError(it) } ?: ""
                }"
            )
        }
    }

    /**
     * Throttled to one write per 10 s of elapsed realtime unless forced; for example, after a
     * persist at 100,000 ms, a new snapshot at 105,000 ms is skipped while one at 111,000 ms is
     * written. A skipped snapshot is written only on a later selection or on stop.
     */
    private fun persistLatestLocation(force: Boolean) {
        val snapshot = latestSnapshot ?: return
        if (snapshot == persistedSnapshot) return

        val now = SystemClock.elapsedRealtime()
        if (!force && lastPersistAt != 0L && now - lastPersistAt < 10_000L) return

        lastPersistAt = now
        persistedSnapshot = snapshot
        // Chaining on the previous job keeps an older write from finishing after a newer one.
        val priorWrite = pendingPersistJob
        pendingPersistJob =
            scope.launch(Dispatchers.IO) {
                priorWrite?.join()
                // Snapshots flagged isDefaultSource are not written, but they still count as
                // persisted and reset the throttle clock.
                if (!snapshot.isDefaultSource) {
                    val editor = localData.getMigratedPreferences().edit()
                    editor.putString("latest_real_location_latitude", snapshot.latitude.toString())
                    editor.putString("latest_real_location_longitude", snapshot.longitude.toString())
                    editor.putString("latest_real_location_accuracy", snapshot.accuracy.toString())
                    editor.putLong("latest_real_location_received_at", snapshot.receivedAt)
                    editor.putString("latest_real_location_source", snapshot.source.name)
                    editor.putBoolean("has_ever_resolved_real_location", true)
                    editor.apply()
                }
            }
    }

    /**
     * Returns the enabled subset in the fixed order fused, network, gps; start and Significant
     * rotation both rely on this order.
     */
    private fun getFallbackProviders(): ArrayList<String> {
        val enabledProviders = getProviders()

        val candidates =
            listOf(
                LocationManager.FUSED_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER
            )

        return candidates.filterTo(arrayListOf()) { providerName ->
            providerName in enabledProviders
        }
    }

    /**
     * First adds a continuous listener; on Android R and later it then makes a one-shot
     * current-location request. An existing listener returns early, so the one-shot request is
     * only tried when the listener is first added.
     */
    private fun subscribeProvider(
        runId: Long,
        provider: String
    ) {
        if (!ensureLocationPermission()) return

        val manager = androidLocationManager ?: return
        if (provider in activeListeners) return

        // Fixes are labelled with the provider name, which receive matches against activeListeners
        // and activeSignals; enable and disable events are only logged.
        val listener = object : LocationListenerCompat {
            override fun onLocationChanged(location: Location) {
                receive(location, LocationSnapshotSource.FRESH, runId, provider)
            }

            override fun onProviderDisabled(name: String) {
                logState("$name disabled callbackRun=$runId")
            }

            override fun onProviderEnabled(name: String) {
                logState("$name enabled callbackRun=$runId")
            }
        }

        try {
            val isSignificant = trackingMode == LocationTrackingMode.Significant

            // Significant: 5 min interval, balanced quality, 500 m minimum distance; otherwise 1 s
            // interval, high accuracy, no distance limit.
            val interval = if (isSignificant) 300_000L else 1_000L
            val locationRequest =
                LocationRequestCompat.Builder(interval).apply {
                    setQuality(
                        if (isSignificant) {
                            LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY
                        } else {
                            LocationRequestCompat.QUALITY_HIGH_ACCURACY
                        }
                    )
                    setMinUpdateIntervalMillis(interval)
                    setMinUpdateDistanceMeters(
                        if (isSignificant) 500f else 0f
                    )
                }.build()

            LocationManagerCompat.requestLocationUpdates(
                manager,
                provider,
                locationRequest,
                listener,
                Looper.getMainLooper()
            )

            // Recorded only after a successful request, so a failed provider is tried again on the
            // next recovery pass.
            activeListeners[provider] = listener
            logState("$provider subscribed")
        } catch (e: SecurityException) {
            ensureLocationPermission()
            logState(
                "$provider subscription permission_denied ${
                    LocationDiagnostics.describeError(
                        e
                    )
                }"
            )
            // A permission failure skips the one-shot request; other failures fall through to it.
            return
        } catch (e: Exception) {
            logState(
                "$provider subscription failed ${
                    LocationDiagnostics.describeError(
                        e
                    )
                }"
            )
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The passive provider gets no one-shot request.
            if (provider == LocationManager.PASSIVE_PROVIDER) return
            if (provider in activeSignals) return

            try {
                val signal = CancellationSignal()

                // Registered before the call, so receive accepts this provider's fix even when no
                // listener exists for it.
                activeSignals[provider] = signal

                logState("$provider current_request")

                manager.getCurrentLocation(
                    provider,
                    signal,
                    ContextCompat.getMainExecutor(context)
                ) { loc ->
                    loc?.let {
                        receive(
                            it,
                            LocationSnapshotSource.FRESH,
                            runId,
                            provider
                        )
                    } ?: logState("$provider current unavailable")
                    // Removal runs on scope and only if this same signal is still registered, so a
                    // newer request for the provider is left alone.
                    scope.launch {
                        if (activeSignals[provider] === signal) {
                            activeSignals.remove(provider)
                        }
                    }
                }
            } catch (e: SecurityException) {
                activeSignals.remove(provider)?.cancel()
                ensureLocationPermission()
                logState(
                    "$provider current permission_denied ${
                        LocationDiagnostics.describeError(
                            e
                        )
                    }"
                )
            } catch (e: Exception) {
                activeSignals.remove(provider)?.cancel()
                logState(
                    "$provider current failed ${
                        LocationDiagnostics.describeError(
                            e
                        )
                    }"
                )
            }
        }
    }

    /**
     * Ignored while already active. start resets the best fix and takes a new run id, subscribes
     * native providers, feeds cached fixes, then launches the recovery loop. Example with enabled
     * [gps, network, fused, passive]: the default mode subscribes fused and network, PreciseGame
     * adds gps, and Significant subscribes fused only.
     */
    fun start(mode: LocationTrackingMode) {
        if (isActive) return
        trackingMode = mode
        isActive = true
        val runId = ++activeRun

        latestSnapshot = null
        fallbackCursor = 0

        val enabledProviders = getProviders()

        logState(
            "start providers=$enabledProviders sdk=${Build.VERSION.SDK_INT}"
        )

        val fallbackProviders = getFallbackProviders()
        val subscriptions =
            if (mode == LocationTrackingMode.Significant) {
                fallbackProviders.take(1)
            } else {
                fallbackProviders
                    .filterNot {
                        it == LocationManager.GPS_PROVIDER
                    }
                    .ifEmpty {
                        fallbackProviders.take(1)
                    }
            }

        subscriptions.forEach { subscribeProvider(runId, it) }

        if (
            mode == LocationTrackingMode.PreciseGame &&
            LocationManager.GPS_PROVIDER in getProviders()
        ) {
            subscribeProvider(runId, LocationManager.GPS_PROVIDER)
        }

        // Index 0 was just subscribed, so Significant rotation starts at 1; with [fused, network,
        // gps], recoveries pick network, then gps, then fused (3 % 3 = 0).
        fallbackCursor = 1

        // Cached fixes from every enabled provider, passive included, enter as SYSTEM_LAST with a
        // "-cache" label, so receive does not require a live listener for them.
        if (ensureLocationPermission()) {
            getProviders().forEach { provider ->
                try {
                    val cached =
                        androidLocationManager?.getLastKnownLocation(provider)
                    if (cached == null) {
                        logState("$provider cache_empty")
                    }
                    cached?.let {
                        receive(it, LocationSnapshotSource.SYSTEM_LAST, runId, "$provider-cache")
                    }
                } catch (e: SecurityException) {
                    ensureLocationPermission()
                    logState(
                        "$provider cache permission_denied ${
                            LocationDiagnostics.describeError(
                                e
                            )
                        }"
                    )
                } catch (e: Exception) {
                    logState(
                        "$provider cache failed ${
                            LocationDiagnostics.describeError(
                                e
                            )
                        }"
                    )
                }
            }
        }

        // Periodically checks the latest fix and falls back to other sources when it is stale or too coarse.
        trackingJob = scope.launch {
            // Initial grace period before the first check: 30 s in Significant, 5 s otherwise.
            delay(
                if (
                    trackingMode ==
                    LocationTrackingMode.Significant
                ) {
                    30_000L
                } else {
                    5_000L
                }
            )

            // Ends once stop or a new start changes the run id; cancelling trackingJob also stops
            // it.
            while (isRunActive(runId)) {
                // Maximum fix age before recovery: 10 min in Significant, 5 s in PreciseGame, 15 s
                // otherwise.
                val requiredFreshness =
                    when (trackingMode) {
                        LocationTrackingMode.Significant -> {
                            600_000L
                        }
                        LocationTrackingMode.PreciseGame -> {
                            5_000L
                        }
                        else -> {
                            15_000L
                        }
                    }

                // Recovery runs when permission is held and the best fix is too old or too coarse;
                // a null fix always fails isSnapshotAcceptable.
                if (
                    ensureLocationPermission() &&
                    (!LocationCoordinator.isFresh(
                        latestSnapshot,
                        requiredFreshness
                    ) || !isSnapshotAcceptable(
                        latestSnapshot
                    ))
                ) {
                    logState("recovery ${
                        LocationDiagnostics.describeFix(latestSnapshot)
                    }")
                    if (isRunActive(runId)) {
                        val availableProviders = getProviders()
                        // Every enabled one of fused, gps and network, or passive only when none
                        // of those is enabled.
                        var fallback =
                            listOf(
                                LocationManager.FUSED_PROVIDER,
                                LocationManager.GPS_PROVIDER,
                                LocationManager.NETWORK_PROVIDER
                            ).filter { it in availableProviders }
                                .ifEmpty {
                                    listOf(
                                        LocationManager.PASSIVE_PROVIDER
                                    ).filter {
                                        it in availableProviders
                                    }
                                }

                        // In significant mode only one provider runs at a time, rotating on each recovery.
                        if (trackingMode == LocationTrackingMode.Significant) {
                            // Replaces the list with one rotating provider and stops every other
                            // native source, so Significant mode never has more than that one
                            // native listener after a recovery.
                            getFallbackProviders()
                                .takeIf {
                                    it.isNotEmpty()
                                }
                                ?.let {
                                    it[
                                        fallbackCursor++ %
                                                it.size
                                    ]
                                }
                                ?.also {
                                    stopNativeProviders(setOf(it))
                                    fallback = listOf(it)
                                }
                        }

                        logState(
                            "native_fallback providers=$fallback"
                        )
                        // Providers that already have a listener are skipped inside
                        // subscribeProvider.
                        fallback.forEach { subscribeProvider(runId, it) }
                    }
                    // Play services is also started on each recovery pass; it does nothing while a
                    // subscription exists.
                    startGmsTracking(runId)
                }

                // Loop period: 5 min in Significant, 5 s in PreciseGame, 15 s otherwise.
                delay(
                    when (trackingMode) {
                        LocationTrackingMode.Significant -> {
                            300_000L
                        }
                        LocationTrackingMode.PreciseGame -> {
                            5_000L
                        }
                        else -> {
                            15_000L
                        }
                    }
                )
            }
        }
    }

    /**
     * Bumping activeRun before teardown makes queued and late callbacks drop out in receive. The
     * final persist is forced, so the last selection is written despite the throttle.
     */
    fun stop() {
        if (!isActive) return
        logState("stop native=${activeListeners.keys} ${LocationDiagnostics.describeFix(latestSnapshot)}")
        isActive = false
        activeRun += 1
        trackingJob?.cancel()
        trackingJob = null
        stopNativeProviders(emptySet())
        stopGmsTracking()
        persistLatestLocation(true)
    }

    /**
     * Stops every provider that has a listener or a one-shot request, except those in keep.
     * Signals are cancelled and listeners removed; errors from removeUpdates are ignored.
     */
    private fun stopNativeProviders(keep: Set<String>) {
        val providersToStop =
            (activeSignals.keys + activeListeners.keys)
                .filterNot(keep::contains)

        if (providersToStop.isNotEmpty()) {
            logState(
                "native_stop providers=$providersToStop keep=$keep"
            )
        }

        for (provider in providersToStop) {
            activeSignals.remove(provider)?.cancel()
            activeListeners.remove(provider)?.let { listener ->
                runCatching {
                    androidLocationManager?.removeUpdates(
                        listener
                    )
                }
            }
        }
    }

    /**
     * Also drops gmsClient, so receive ignores further Play services fixes and the next start
     * creates a new client.
     */
    private fun stopGmsTracking() {
        if (gmsCallback != null) {
            logState("gms_stop")
        }
        currentRequestSource?.cancel()
        currentRequestSource = null
        runCatching { gmsCallback?.let { gmsClient?.removeLocationUpdates(it) } }

        gmsCallback = null
        gmsClient = null
    }
}
