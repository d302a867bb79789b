/*
 * Lets one object fill two roles: built with a Clock it decides when bandwidth samples are evicted
 * by age, and built with a LocationSourceRunner it forwards task failures. The target field holds
 * whichever object the constructor got, and each method casts it back to the type it needs.
 */
package androidx.media3.exoplayer.upstream.experimental

import androidx.media3.common.util.Clock

import com.google.android.gms.tasks.OnFailureListener
import com.dalbenex.eltatec.location.LocationSourceRunner

import java.util.Deque

/**
 * Sample eviction function when created with a [Clock], failure listener when created with a
 * [LocationSourceRunner].
 */
class SampleEvictionFilter :
    SlidingWeightedAverageBandwidthStatistic.SampleEvictionFunction, OnFailureListener {

    val maxAge: Long
    val target: Any

    constructor(maxAge: Long, clock: Clock) {
        this.maxAge = maxAge
        this.target = clock
    }

    constructor(target: LocationSourceRunner, maxAge: Long) {
        this.target = target
        this.maxAge = maxAge
    }

    /**
     * Passes the failure to the runner with the tag "cache" and this instance's maxAge.
     */
    override fun onFailure(exception: Exception) {
        (target as LocationSourceRunner).onGmsFailure("cache", maxAge, exception)
    }

    override fun shouldEvictSample(samples: Deque<SlidingWeightedAverageBandwidthStatistic.Sample>): Boolean {
        // Builds a new age-based eviction function from maxAge and the clock on every call and
        // returns its verdict on the given samples.
        return SlidingWeightedAverageBandwidthStatistic.getAgeBasedEvictionFunction(maxAge, target as Clock).shouldEvictSample(samples)
    }
}
