/*
 * Sorts a place and instant into day, golden hour, blue hour or night from the sun's corrected
 * elevation. The instant becomes a Julian day and century. The sun's declination and the equation
 * of time are derived from that century. The UTC time of day plus longitude then gives the hour
 * angle, and with latitude the zenith. Atmospheric refraction is added before the elevation is
 * compared with fixed thresholds. The object holds no state.
 */
package com.dalbenex.eltatec.ui.component.theme

import java.time.Instant
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

object SolarPhaseCalculator {
    fun calculatePhase(
        latitude: Double,
        longitude: Double,
        instant: Instant,
    ): SolarPhase {
        // Fractional seconds are kept so sub-second instants are not truncated.
        val unixSeconds = instant.epochSecond + (instant.nano / 1_000_000_000.0)
        // The Unix epoch is Julian day 2440587.5, so an instant of 0 maps to exactly that.
        val julianDay = unixSeconds / 86_400.0 + 2_440_587.5
        // Julian centuries are counted from J2000.0, so the instant for Julian day 2451545.0 gives
        // 0.
        val julianCentury = (julianDay - 2_451_545.0) / 36_525.0
        // Double.mod takes the divisor's sign, so the result lies in [0, 360). The anomaly is not
        // wrapped because it is only used inside sin.
        val geomMeanLongSun = (
            280.46646 +
                julianCentury * (36000.76983 + 0.0003032 * julianCentury)
        ).mod(360.0)
        val geomMeanAnomSun =
            357.52911 + julianCentury * (35999.05029 - 0.0001537 * julianCentury)
        val eccentricityOrbit = 0.016708634 - julianCentury * (
            0.000042037 + 0.0000001267 * julianCentury
        )
        val meanAnomalyRad = toRadians(geomMeanAnomSun)
        val sunEqCtr = sin(meanAnomalyRad) * (1.914602 - julianCentury * (0.004817 + 0.000014 * julianCentury)) +
            sin(2 * meanAnomalyRad) * (0.019993 - 0.000101 * julianCentury) +
            sin(3 * meanAnomalyRad) * 0.000289
        val sunTrueLong = geomMeanLongSun + sunEqCtr
        val omega = 125.04 - 1934.136 * julianCentury
        val apparentLongitude = sunTrueLong - 0.00569 - 0.00478 * sin(toRadians(omega))
        val meanObliquity = 23.0 +
            (26.0 + (21.448 - julianCentury * (46.815 + julianCentury * (0.00059 - julianCentury * 0.001813))) / 60.0) / 60.0
        val obliquityCorrection = meanObliquity + 0.00256 * cos(toRadians(omega))
        val solarDeclination = asin(
            sin(toRadians(obliquityCorrection)) * sin(toRadians(apparentLongitude)),
        )
        val varY = tan(toRadians(obliquityCorrection) / 2.0).pow(2)
        val equationOfTime = 4.0 * (
            varY * sin(2 * toRadians(geomMeanLongSun)) -
                2 * eccentricityOrbit * sin(meanAnomalyRad) +
                4 * eccentricityOrbit * varY * sin(meanAnomalyRad) * cos(2 * toRadians(geomMeanLongSun)) -
                0.5 * varY * varY * sin(4 * toRadians(geomMeanLongSun)) -
                1.25 * eccentricityOrbit * eccentricityOrbit * sin(2 * meanAnomalyRad)
            ) * 180.0 / PI
        // The time since UTC midnight is used because unixSeconds is UTC. Instants before 1970
        // give a negative remainder, which is corrected on the next line.
        val secondsOfDay = unixSeconds % 86_400.0
        val localTimeOfDay = if (secondsOfDay < 0.0) secondsOfDay + 86_400.0 else secondsOfDay
        // The value is in minutes, with four minutes per degree of longitude (east positive), kept
        // in [0, 1440). At UTC noon on longitude 0 with a zero equation of time it is 720.
        val trueSolarTime = (localTimeOfDay / 60.0 + equationOfTime + 4 * longitude).mod(1_440.0)
        val hourAngle = if (trueSolarTime < 0.0) {
            trueSolarTime / 4.0 + 180.0
        } else {
            // The hour angle is 0 at solar noon; 720 minutes gives 0 and 1080 gives 90.
            trueSolarTime / 4.0 - 180.0
        }
        val latitudeRad = toRadians(latitude)
        // Clamping stops rounding just past ±1 from making acos return NaN.
        val solarZenith = acos(
            (
                sin(latitudeRad) * sin(solarDeclination) +
                    cos(latitudeRad) * cos(solarDeclination) * cos(toRadians(hourAngle))
                ).coerceIn(-1.0, 1.0),
        )
        val zenith = solarZenith * 180.0 / PI
        val elevation = 90.0 - zenith
        // Each elevation band uses its own formula in arcseconds, divided by 3600 to give degrees.
        // Above 85 degrees the correction is zero.
        val refractionCorrection = when {
            elevation > 85.0 -> 0.0
            elevation > 5.0 -> {
                val tangentElevation = tan(toRadians(elevation))
                val controlledRefraction = 58.1 / tangentElevation -
                    0.07 / tangentElevation.pow(3) +
                    0.000086 / tangentElevation.pow(5)
                controlledRefraction / 3600.0
            }
            elevation > -0.575 ->
                (1_735.0 + (((0.711 * elevation - 12.79) * elevation + 103.4) * elevation - 518.2) * elevation) / 3_600.0
            else -> -20.772 / tan(toRadians(elevation)) / 3_600.0
        }
        val corrElevation = elevation + refractionCorrection
        // The bounds are exclusive: exactly 6.0 is golden hour, -5 is blue hour and -7 is night.
        return when {
            corrElevation > 6.0 -> SolarPhase.DAY
            corrElevation > -4.0 -> SolarPhase.GOLDEN_HOUR
            corrElevation > -6.0 -> SolarPhase.BLUE_HOUR
            else -> SolarPhase.NIGHT
        }
    }
    private fun toRadians(value: Double) = value * PI / 180.0
}
