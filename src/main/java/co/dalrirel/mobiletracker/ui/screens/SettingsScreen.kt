/*
 * Shows a scrollable Compose form that loads tracker settings from the private "tracker_prefs"
 * SharedPreferences, keeps edits in local state and writes them back in one batch on Save. Before
 * the form is built, the stored server list is normalized once and written back if it changed.
 * Every edit clears a shared saved flag, both in the in-memory editGreenState and in prefs under
 * "settings_saved_green". Save sets that flag true in both places, which switches the Save button
 * to a custom color. SettingInfo and SettingToggle are private row layouts used for the read-only
 * lines and the switches.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.dalrirel.mobiletracker.auth.AuthStore

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // ctx is used for prefs, for AuthStore on Save, for ClearBufferAction and, cast to Activity,
    // for Exit.
    val ctx = LocalContext.current
    // remember keeps one SharedPreferences handle across recompositions, and MODE_PRIVATE limits
    // the file to this app.
    val prefs = remember { ctx.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE) }
    // Normalize the stored server list: force https, drop the ivms host, empty entries and duplicates
    val normalizedServers = remember {
        val fallback = "https://gps.fleet.example"
        // The ?: covers a stored null, because a missing key already yields the fallback.
        val current = prefs.getString("server_url", fallback) ?: fallback
        // The replace is a plain substring swap, so it also rewrites the start of any longer URL
        // that begins with the http form of the host.
        val migrated = current.replace("http://gps.fleet.example", "https://gps.fleet.example", ignoreCase = true)
        val cleaned = migrated
            .split(',', ';', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.contains("ivms.fleet.example", ignoreCase = true) }
            .distinct()
            .joinToString(",")
            .ifEmpty { fallback }
        // Writing back only on a change avoids a redundant edit each time this block runs.
        // remember runs it again only when the composable re-enters composition, for example after
        // recreation.
        if (cleaned != current) prefs.edit().putString("server_url", cleaned).apply()
        cleaned
    }
    // Each field is seeded from prefs once and held in rememberSaveable, so unsaved edits survive
    // configuration changes. Nothing is written to these keys until Save.
    var imei by rememberSaveable { mutableStateOf(prefs.getString("custom_imei", null) ?: "000000000000000") }
    // After recreation, rememberSaveable restores the user's in-progress text instead of the
    // freshly normalized list.
    var servers by rememberSaveable { mutableStateOf(normalizedServers) }
    var apiKey by rememberSaveable { mutableStateOf(prefs.getString("tracking_api_key", "") ?: "") }
    var showApiKey by rememberSaveable { mutableStateOf(false) }
    // Numeric settings are kept as strings so the user can type freely, including a temporarily
    // empty field. They are parsed only on Save.
    var interval by rememberSaveable { mutableStateOf(prefs.getInt("tracking_interval", 10).toString()) }
    var tasksCheck by rememberSaveable { mutableStateOf(prefs.getBoolean("tasks_check", true)) }
    var tasksSound by rememberSaveable { mutableStateOf(prefs.getBoolean("tasks_sound", true)) }
    var tasksVibrate by rememberSaveable { mutableStateOf(prefs.getBoolean("tasks_vibrate", true)) }
    var chatCheck by rememberSaveable { mutableStateOf(prefs.getBoolean("chat_check", true)) }
    var chatSound by rememberSaveable { mutableStateOf(prefs.getBoolean("chat_sound", true)) }
    var chatVibrate by rememberSaveable { mutableStateOf(prefs.getBoolean("chat_vibrate", true)) }
    var autoStartup by rememberSaveable { mutableStateOf(prefs.getBoolean("auto_startup", true)) }
    var passwordEnabled by rememberSaveable { mutableStateOf(prefs.getBoolean("password_enabled", false)) }
    var passwordValue by rememberSaveable { mutableStateOf(prefs.getString("settings_password", "1234") ?: "1234") }
    var complianceTowingEnabled by rememberSaveable { mutableStateOf(prefs.getBoolean("compliance_towing_enabled", false)) }
    var defaultRoadLimitKmh by rememberSaveable { mutableStateOf(prefs.getInt("compliance_default_road_limit_kmh", 80).toString()) }
    var towingMaxKmh by rememberSaveable { mutableStateOf(prefs.getInt("compliance_towing_max_kmh", 70).toString()) }
    var speedToleranceKmh by rememberSaveable { mutableStateOf(prefs.getInt("compliance_speed_buffer_kmh", 5).toString()) }
    var restrictedMaxKmh by rememberSaveable { mutableStateOf(prefs.getInt("compliance_restricted_max_kmh", 40).toString()) }
    var restrictedZonesCsv by rememberSaveable { mutableStateOf(prefs.getString("compliance_restricted_zones", "") ?: "") }
    // The MutableState object is kept, not just the delegated value, so the same state can be
    // handed to ClearBufferAction below while editGreen reads and writes it here.
    val editGreenState = rememberSaveable { mutableStateOf(prefs.getBoolean("settings_saved_green", false)) }
    var editGreen by editGreenState
    Scaffold(
        topBar = { TopAppBar(title = { Text("Settings") }) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every editor follows the same pattern: update its state, clear editGreen, and
            // persist settings_saved_green=false at once. This drops the saved marker even if the
            // user leaves without saving.
            OutlinedTextField(
                value = imei,
                onValueChange = {
                    imei = it
                    editGreen = false
                    prefs.edit().putBoolean("settings_saved_green", false).apply()
                },
                label = { Text("IMEI", style = MaterialTheme.typography.bodyLarge, fontSize = 14.sp) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp),
            )
            // The raw text is stored as typed on Save, because the normalization above runs only
            // on load. Separators, spacing or duplicates typed here reach prefs unchanged and are
            // cleaned the next time the screen is composed.
            OutlinedTextField(
                value = servers,
                onValueChange = {
                    servers = it
                    editGreen = false
                    prefs.edit().putBoolean("settings_saved_green", false).apply()
                },
                label = { Text("Servers (comma separated)", style = MaterialTheme.typography.bodyLarge, fontSize = 14.sp) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp),
            )
            // The key is masked by PasswordVisualTransformation unless showApiKey is set. Only the
            // displayed text changes; the value in state is the same.
            OutlinedTextField(
                value = apiKey,
                onValueChange = {
                    apiKey = it
                    editGreen = false
                    prefs.edit().putBoolean("settings_saved_green", false).apply()
                },
                label = { Text("Tracking API key", style = MaterialTheme.typography.bodyLarge, fontSize = 14.sp) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp),
                trailingIcon = {
                    TextButton(onClick = { showApiKey = !showApiKey }) {
                        // Toggling visibility is not treated as an edit, so it leaves editGreen
                        // alone.
                        Text(if (showApiKey) "Hide" else "Show")
                    }
                },
                visualTransformation = if (showApiKey) VisualTransformation.None else PasswordVisualTransformation(),
            )
            // Saved as interval.toIntOrNull() ?: 10, so "" or "12s" store 10 while "30" stores 30.
            OutlinedTextField(
                value = interval,
                onValueChange = {
                    interval = it
                    editGreen = false
                    prefs.edit().putBoolean("settings_saved_green", false).apply()
                },
                label = { Text("Tracking interval (sec)", style = MaterialTheme.typography.bodyLarge, fontSize = 14.sp) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp),
            )
            // Info rows display fixed text only; they hold no state and nothing behind them is
            // saved.
            SettingInfo("Location accuracy", "30 meters (lower more accurate)")
            // Toggle callbacks mirror the text-field pattern: the new value goes into state, then
            // the saved marker is cleared in memory and in prefs.
            SettingToggle("Tasks check", "Check for new tasks", tasksCheck) {
                tasksCheck = it
                editGreen = false
                prefs.edit().putBoolean("settings_saved_green", false).apply()
            }
            SettingInfo("Tasks interval", "Check for new tasks every 120 seconds")
            SettingToggle("Tasks sound", "Sound alert during new tasks", tasksSound) {
                tasksSound = it
                editGreen = false
                prefs.edit().putBoolean("settings_saved_green", false).apply()
            }
            SettingToggle("Tasks vibrate", "Vibrate during new tasks", tasksVibrate) {
                tasksVibrate = it
                editGreen = false
                prefs.edit().putBoolean("settings_saved_green", false).apply()
            }
            SettingToggle("Chat check", "Check for new messages", chatCheck) {
                chatCheck = it
                editGreen = false
                prefs.edit().putBoolean("settings_saved_green", false).apply()
            }
            SettingInfo("Chat interval", "Check for new messages every 120 seconds")
            SettingToggle("Chat sound", "Sound alert during new messages", chatSound) {
                chatSound = it
                editGreen = false
                prefs.edit().putBoolean("settings_saved_green", false).apply()
            }
            SettingToggle("Chat vibrate", "Vibrate during new messages", chatVibrate) {
                chatVibrate = it
                editGreen = false
                prefs.edit().putBoolean("settings_saved_green", false).apply()
            }
            SettingInfo("Unit of distance", "Kilometer")
            SettingInfo("Compliance system", "Speed + towing + restricted zone monitoring")
            // Towing mode and the numeric limits below are stored under compliance_* keys, and
            // this screen only edits them.
            SettingToggle("Towing mode", "Enable stricter towing speed rules", complianceTowingEnabled) {
                complianceTowingEnabled = it
                editGreen = false
                prefs.edit().putBoolean("settings_saved_green", false).apply()
            }
            // Each limit falls back on Save to the same default it was read with, so an empty
            // field here stores 80.
            OutlinedTextField(
                value = defaultRoadLimitKmh,
                onValueChange = {
                    defaultRoadLimitKmh = it
                    editGreen = false
                    prefs.edit().putBoolean("settings_saved_green", false).apply()
                },
                label = { Text("Default road limit (km/h)", style = MaterialTheme.typography.bodyLarge, fontSize = 14.sp) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp),
            )
            OutlinedTextField(
                value = towingMaxKmh,
                onValueChange = {
                    towingMaxKmh = it
                    editGreen = false
                    prefs.edit().putBoolean("settings_saved_green", false).apply()
                },
                label = { Text("Towing max speed (km/h)", style = MaterialTheme.typography.bodyLarge, fontSize = 14.sp) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp),
            )
            // Parsed as Int on Save, so decimal text such as "2.5" does not parse and stores 5.
            OutlinedTextField(
                value = speedToleranceKmh,
                onValueChange = {
                    speedToleranceKmh = it
                    editGreen = false
                    prefs.edit().putBoolean("settings_saved_green", false).apply()
                },
                label = { Text("Allowed excess speed before alert (km/h)", style = MaterialTheme.typography.bodyLarge, fontSize = 14.sp) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp),
            )
            // Whole-number text is stored as typed; anything else stores 40.
            OutlinedTextField(
                value = restrictedMaxKmh,
                onValueChange = {
                    restrictedMaxKmh = it
                    editGreen = false
                    prefs.edit().putBoolean("settings_saved_green", false).apply()
                },
                label = { Text("Default restricted-area limit (km/h)", style = MaterialTheme.typography.bodyLarge, fontSize = 14.sp) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp),
            )
            // The text is stored raw on Save. Nothing on this screen checks it against the
            // lat,lng,radiusM;... layout.
            OutlinedTextField(
                value = restrictedZonesCsv,
                onValueChange = {
                    restrictedZonesCsv = it
                    editGreen = false
                    prefs.edit().putBoolean("settings_saved_green", false).apply()
                },
                label = {
                    Text(
                        "Restricted zones (lat,lng,radiusM;...)",
                        style = MaterialTheme.typography.bodyLarge,
                        fontSize = 14.sp,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp),
            )
            // Only the auto_startup flag is saved here; this screen does nothing else with it.
            SettingToggle("Auto startup", "Start application after reboot", autoStartup) {
                autoStartup = it
                editGreen = false
                prefs.edit().putBoolean("settings_saved_green", false).apply()
            }
            // Turning this on shows the password field below, with its initial text taken from
            // settings_password.
            SettingToggle("Password", "Use password to access application", passwordEnabled) {
                passwordEnabled = it
                editGreen = false
                prefs.edit().putBoolean("settings_saved_green", false).apply()
            }
            // The field is composed only while the toggle is on, but passwordValue stays in state
            // and is still written on Save when the toggle is off.
            if (passwordEnabled) {
                OutlinedTextField(
                    value = passwordValue,
                    onValueChange = {
                        passwordValue = it
                        editGreen = false
                        prefs.edit().putBoolean("settings_saved_green", false).apply()
                    },
                    label = { Text("Password", style = MaterialTheme.typography.bodyLarge, fontSize = 14.sp) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp),
                )
            }
            // Edit runs onBack directly without writing anything, so edits not yet saved never
            // reach prefs.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth(0.48f),
                ) { Text("Edit", style = MaterialTheme.typography.labelLarge.copy(fontSize = 15.sp)) }
                // All keys, including settings_saved_green=true, go through one editor and one
                // apply, so they are committed together and asynchronously. After the batch,
                // passwordValue is passed to AuthStore.savePassword whatever the Password toggle
                // says, and editGreen is set true to recolor the button.
                Button(
                    onClick = {
                        prefs.edit()
                            .putString("custom_imei", imei)
                            .putString("server_url", servers)
                            .putString("tracking_api_key", apiKey)
                            .putInt("tracking_interval", interval.toIntOrNull() ?: 10)
                            .putBoolean("tasks_check", tasksCheck)
                            .putBoolean("tasks_sound", tasksSound)
                            .putBoolean("tasks_vibrate", tasksVibrate)
                            .putBoolean("chat_check", chatCheck)
                            .putBoolean("chat_sound", chatSound)
                            .putBoolean("chat_vibrate", chatVibrate)
                            .putBoolean("compliance_towing_enabled", complianceTowingEnabled)
                            .putInt("compliance_default_road_limit_kmh", defaultRoadLimitKmh.toIntOrNull() ?: 80)
                            .putInt("compliance_towing_max_kmh", towingMaxKmh.toIntOrNull() ?: 70)
                            .putInt("compliance_speed_buffer_kmh", speedToleranceKmh.toIntOrNull() ?: 5)
                            .putInt("compliance_restricted_max_kmh", restrictedMaxKmh.toIntOrNull() ?: 40)
                            .putString("compliance_restricted_zones", restrictedZonesCsv)
                            .putBoolean("auto_startup", autoStartup)
                            .putBoolean("password_enabled", passwordEnabled)
                            .putString("settings_password", passwordValue)
                            .putBoolean("settings_saved_green", true)
                            .apply()
                        AuthStore(ctx).savePassword(passwordValue)
                        editGreen = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = if (editGreen) {
                        // Shown after Save until an edit or Exit sets editGreen back to false.
                        ButtonDefaults.buttonColors(containerColor = Color(0xFF1B5E20))
                    } else {
                        // Default theme colors are used whenever the saved marker is false.
                        ButtonDefaults.buttonColors()
                    },
                ) { Text("Save", style = MaterialTheme.typography.labelLarge.copy(fontSize = 15.sp)) }
            }
            // ClearBufferAction is called during composition with prefs, ctx and the
            // editGreenState holder. The value it returns is used directly as the click handler.
            Button(
                onClick = ClearBufferAction(prefs, ctx, editGreenState),
                modifier = Modifier
                    .fillMaxWidth(0.55f)
                    .align(Alignment.CenterHorizontally),
            ) { Text("Clear buffer", style = MaterialTheme.typography.labelLarge.copy(fontSize = 15.sp)) }
            // Exit clears the saved marker first, then finishes this activity and those below it
            // in the task. If ctx is not an Activity, the as? cast yields null and nothing is
            // finished.
            Button(
                onClick = {
                    editGreen = false
                    prefs.edit().putBoolean("settings_saved_green", false).apply()
                    (ctx as? Activity)?.finishAffinity()
                },
                modifier = Modifier
                    .fillMaxWidth(0.55f)
                    .align(Alignment.CenterHorizontally),
            ) { Text("Exit", style = MaterialTheme.typography.labelLarge.copy(fontSize = 15.sp)) }
        }
    }
}

/**
 * Read-only row that shows a title over a subtitle in the surface-variant color, used for settings
 * this screen does not let the user change.
 */
@Composable
private fun SettingInfo(title: String, subtitle: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Stateless switch row: checked is owned by the caller, and the Switch only reports the requested
 * value through onChecked. The row therefore shows no change unless the caller updates its state.
 */
@Composable
private fun SettingToggle(title: String, subtitle: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The text column takes 82% of the row, leaving the rest for the Switch, and SpaceBetween
        // pushes the Switch to the end.
        Column(
            modifier = Modifier.fillMaxWidth(0.82f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        Switch(checked = checked, onCheckedChange = onChecked)
    }
}
