/*
 * Describes a circular zone with its center in degrees and its radius in meters.
 */
package co.dalrirel.mobiletracker.util

data class RestrictedZone(val lat: Double, val lng: Double, val radiusMeters: Double)
