/*
 * Holds the output of evaluate, keeping the raw, possibly null road limit beside the limit
 * actually applied.
 */
package co.dalrirel.mobiletracker.util

data class ComplianceSnapshot(
    val speedKmh: Int,
    val roadLimitKmh: Int?,
    val effectiveLimitKmh: Int,
    val towingEnabled: Boolean,
    val inRestrictedZone: Boolean,
    val status: ComplianceLevel,
    val reasons: List<String>,
)
