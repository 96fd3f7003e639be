/*
 * Classifies a speed reading as safe, warning or violation against an effective limit, and parses
 * and tests circular restricted zones. The inRestrictedZone flag that evaluate takes can come from
 * parseRestrictedZones followed by isInsideAnyZone. No state is kept between calls.
 */
package co.dalrirel.mobiletracker.util

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object ComplianceEngine {
    fun evaluate(
        speedKmh: Int,
        roadLimitKmh: Int?,
        towingEnabled: Boolean,
        towingMaxKmh: Int,
        overSpeedBufferKmh: Int,
        inRestrictedZone: Boolean,
        restrictedZoneMaxKmh: Int,
    ): ComplianceSnapshot {
        // A missing road limit falls back to 80, and the towing and zone caps can only lower it.
        // For example, road 100, towing 90 and zone 50 give 50.
        var limit = roadLimitKmh ?: 80
        if (towingEnabled) limit = min(limit, towingMaxKmh)
        if (inRestrictedZone) limit = min(limit, restrictedZoneMaxKmh)

        val reasons = mutableListOf<String>()
        var status = ComplianceLevel.SAFE
        // A violation needs a speed strictly above the limit plus the buffer. With limit 50 and
        // buffer 5, a speed of 56 violates, 50 to 55 warns and 49 is safe.
        if (speedKmh > limit + overSpeedBufferKmh) {
            status = ComplianceLevel.VIOLATION
            reasons += if (towingEnabled) "Towing speed violation" else "Over-speed"
        } else if (speedKmh >= limit) {
            status = ComplianceLevel.WARNING
            reasons += "Near limit"
        }

        // This check ignores the buffer and can upgrade an earlier warning. So 51 in a 50 zone
        // with buffer 5 is still a violation.
        if (inRestrictedZone && speedKmh > restrictedZoneMaxKmh) {
            status = ComplianceLevel.VIOLATION
            reasons += "Restricted zone violation"
        }

        return ComplianceSnapshot(
            speedKmh = speedKmh,
            roadLimitKmh = roadLimitKmh,
            effectiveLimitKmh = limit,
            towingEnabled = towingEnabled,
            inRestrictedZone = inRestrictedZone,
            status = status,
            reasons = reasons.distinct(),
        )
    }

    // Expects "lat,lng,radius" entries separated by ';'; malformed entries are skipped.
    fun parseRestrictedZones(raw: String): List<RestrictedZone> {
        if (raw.isBlank()) return emptyList()
        // Kept entries stay in input order. A radius of zero or below is not filtered out.
        return raw.split(";").mapNotNull { part ->
            val tokens = part.trim().split(",")
            if (tokens.size != 3) return@mapNotNull null
            val lat = tokens[0].trim().toDoubleOrNull() ?: return@mapNotNull null
            val lng = tokens[1].trim().toDoubleOrNull() ?: return@mapNotNull null
            val radius = tokens[2].trim().toDoubleOrNull() ?: return@mapNotNull null
            RestrictedZone(lat = lat, lng = lng, radiusMeters = radius)
        }
    }

    /**
     * An empty zone list gives false, and a point exactly on the radius counts as inside.
     */
    fun isInsideAnyZone(lat: Double, lng: Double, zones: List<RestrictedZone>): Boolean {
        return zones.any { zone ->
            distanceMeters(lat, lng, zone.lat, zone.lng) <= zone.radiusMeters
        }
    }

    // Haversine great-circle distance.
    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // This is Earth's mean radius in meters, so the distance comes out in meters.
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2.0) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2.0)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return r * c
    }
}
