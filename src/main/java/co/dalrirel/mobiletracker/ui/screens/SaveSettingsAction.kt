/*
 * Copies every settings field from shared UI state into shared preferences in one edit, then sets
 * the saved flag to true. The same MutableState objects are also held and updated by the change
 * handlers in this package. Text fields are parsed or trimmed only here, at save time.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class SaveSettingsAction(
    private val prefs: SharedPreferences,
    private val imeiText: MutableState<String>,
    private val serverText: MutableState<String>,
    private val trackingApiKey: MutableState<String>,
    private val intervalText: MutableState<String>,
    private val tasksCheck: MutableState<Boolean>,
    private val tasksSound: MutableState<Boolean>,
    private val tasksVibrate: MutableState<Boolean>,
    private val chatCheck: MutableState<Boolean>,
    private val chatSound: MutableState<Boolean>,
    private val chatVibrate: MutableState<Boolean>,
    private val towingEnabled: MutableState<Boolean>,
    private val defaultRoadLimitText: MutableState<String>,
    private val towingMaxText: MutableState<String>,
    private val speedBufferText: MutableState<String>,
    private val restrictedMaxText: MutableState<String>,
    private val restrictedZonesText: MutableState<String>,
    private val autoStartup: MutableState<Boolean>,
    private val passwordEnabled: MutableState<Boolean>,
    private val passwordText: MutableState<String>,
    private val saveClicked: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // All puts share one editor and one apply(), so in-memory readers see the whole batch at
        // once. A numeric field that fails toIntOrNull (blank, non-digit or outside Int range)
        // falls back to a fixed value: interval 10, road limit 80, towing max 70, buffer 5,
        // restricted max 40. For example, "12a" saves an interval of 10 and " 15" saves 10,
        // because the text is not trimmed before parsing. Other strings are trimmed, but the
        // password is stored exactly as typed. settings_saved_green is written as true on every
        // save.
        prefs.edit()
            .putString("custom_imei", imeiText.value.trim())
            .putString("server_url", serverText.value.trim())
            .putString("tracking_api_key", trackingApiKey.value.trim())
            .putInt("tracking_interval", intervalText.value.toIntOrNull() ?: 10)
            .putBoolean("tasks_check", tasksCheck.value)
            .putBoolean("tasks_sound", tasksSound.value)
            .putBoolean("tasks_vibrate", tasksVibrate.value)
            .putBoolean("chat_check", chatCheck.value)
            .putBoolean("chat_sound", chatSound.value)
            .putBoolean("chat_vibrate", chatVibrate.value)
            .putBoolean("compliance_towing_enabled", towingEnabled.value)
            .putInt("compliance_default_road_limit_kmh", defaultRoadLimitText.value.toIntOrNull() ?: 80)
            .putInt("compliance_towing_max_kmh", towingMaxText.value.toIntOrNull() ?: 70)
            .putInt("compliance_speed_buffer_kmh", speedBufferText.value.toIntOrNull() ?: 5)
            .putInt("compliance_restricted_max_kmh", restrictedMaxText.value.toIntOrNull() ?: 40)
            .putString("compliance_restricted_zones", restrictedZonesText.value.trim())
            .putBoolean("auto_startup", autoStartup.value)
            .putBoolean("password_enabled", passwordEnabled.value)
            .putString("settings_password", passwordText.value)
            .putBoolean("settings_saved_green", true)
            .apply()
        // Runs after apply() has queued the batch, so a true flag matches preferences already
        // updated in memory. ClearBufferAction sets it back to false.
        saveClicked.value = true
    }
}
