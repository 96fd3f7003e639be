/*
 * Levels are ordered from no concern up to a breach of the effective limit.
 */
package co.dalrirel.mobiletracker.util

enum class ComplianceLevel { SAFE, WARNING, VIOLATION }
