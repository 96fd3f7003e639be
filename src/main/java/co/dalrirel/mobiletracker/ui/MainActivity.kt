/*
 * Hosts the whole Compose UI. The main screen shows tracker status read from tracker_prefs, starts
 * tracking once location permission is granted, and stops it by sending ACTION_STOP to the
 * service. Its menu switches to the Chat, Camera, Settings, SOS and Help screens by changing one
 * saved screen name. Each sub-screen returns through its back callback or the system Back button,
 * and both reset that name to main. Settings can be put behind a password dialog that must accept
 * the input before the name changes.
 */
package co.dalrirel.mobiletracker.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import co.dalrirel.mobiletracker.auth.AuthStore
import co.dalrirel.mobiletracker.service.TrackingService
import co.dalrirel.mobiletracker.ui.screens.CameraScreen
import co.dalrirel.mobiletracker.ui.screens.ChatScreen
import co.dalrirel.mobiletracker.ui.screens.HelpScreen
import co.dalrirel.mobiletracker.ui.screens.SettingsScreen
import co.dalrirel.mobiletracker.ui.screens.SosScreen
import java.text.DateFormat
import java.util.Date

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { TrackerApp() } }
    }
}

/**
 * One menu row: its title and the name of the screen it opens.
 */
internal data class MenuItem(val title: String, val screen: String)

/**
 * Rows appear in this order. Each screen value must match a branch in TrackerApp's when, or
 * tapping the row shows the main screen again.
 */
private val menu = listOf(
    MenuItem("Chat", "chat"),
    MenuItem("Camera", "camera"),
    MenuItem("Settings", "settings"),
    MenuItem("SOS", "sos"),
    MenuItem("Help", "help"),
)

@Composable
private fun TrackerApp() {
    /**
     * rememberSaveable keeps the chosen screen across configuration changes such as rotation.
     */
    val currentScreen = rememberSaveable(init = CurrentScreenState)
    val toMain = { currentScreen.value = "main" }
    /**
     * Back is intercepted only away from the main screen, so on main it falls through to the
     * activity's default handling.
     */
    if (currentScreen.value != "main") BackHandler(onBack = toMain)
    /**
     * Any value that is not one of the five screen names, main included, shows MainScreen.
     */
    when (currentScreen.value) {
        "chat" -> ChatScreen(onBack = toMain)
        "camera" -> CameraScreen(onBack = toMain)
        "settings" -> SettingsScreen(onBack = toMain)
        "sos" -> SosScreen(onBack = toMain)
        "help" -> HelpScreen(onBack = toMain)
        else -> MainScreen(currentScreen)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainScreen(currentScreen: MutableState<String>) {
    val context = LocalContext.current
    // remember keeps one SharedPreferences handle instead of looking it up on every recomposition.
    val prefs = remember { context.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE) }
    val showPasswordDialog = remember(calculation = ShowPasswordDialogState)
    // status is a snapshot taken from prefs. It changes only on resume or after a permission
    // result, not while prefs change during display.
    var status by remember { mutableStateOf(statusLines(prefs)) }
    // While this is empty, no note line is drawn.
    var permissionNote by remember { mutableStateOf("") }

    // The service writes its status to prefs; it is read again each time the screen resumes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so if the owner changes, the effect is disposed and run again
    // with the new one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) status = statusLines(prefs)
        }
        // A newly added observer is brought up to the current state, so ON_RESUME also fires right
        // away when the screen is already resumed and refreshes status.
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // The callback runs after the permission dialog closes. Either location permission is enough
    // to start, and the notification permission is not required.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true || grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            permissionNote = ""
            // commit writes synchronously, so the flag is persisted before the service is started.
            prefs.edit().putBoolean("tracking_enabled", true).commit()
            // The intent carries no action, unlike the ACTION_ENSURE starts from the watchdog and
            // boot receiver.
            ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java))
        } else {
            permissionNote = "Location permission denied"
        }
        // Runs on both branches, so the Tracking line updates at once after a grant and the note
        // shows at once after a denial.
        status = statusLines(prefs)
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Mobile Tracker") }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One Text per line, in the order statusLines builds them.
            status.forEach { Text(it) }
            if (permissionNote.isNotEmpty()) Text(permissionNote)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // POST_NOTIFICATIONS is a runtime permission only from API 33 on, so it is
                // requested only there.
                Button(onClick = {
                    val permissions = mutableListOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
                    if (Build.VERSION.SDK_INT >= 33) permissions += Manifest.permission.POST_NOTIFICATIONS
                    permissionLauncher.launch(permissions.toTypedArray())
                }) { Text("Start tracking") }
                // Uses plain startService to deliver ACTION_STOP. The status lines are not
                // refreshed here and change only at the next resume.
                Button(onClick = {
                    context.startService(Intent(context, TrackingService::class.java).setAction(TrackingService.ACTION_STOP))
                }) { Text("Stop tracking") }
            }
            LazyColumn(content = MenuLazyContent(menu, prefs, showPasswordDialog, currentScreen))
        }
    }

    // Shown while the flag is true. Dismissing, Cancel or a correct password clear it.
    if (showPasswordDialog.value) PasswordDialog(showPasswordDialog, currentScreen)
}

/**
 * Builds six display lines, with defaults for keys never written. For example, last_send_ts 0
 * gives "Last send: never", a missing compliance_score shows 100, and a position needs both
 * last_lat and last_lng, otherwise it reads none.
 */
private fun statusLines(prefs: SharedPreferences): List<String> {
    val lastSend = prefs.getLong("last_send_ts", 0L)
    val lat = prefs.getString("last_lat", null)
    val lng = prefs.getString("last_lng", null)
    return listOf(
        "Tracking: " + if (prefs.getBoolean("tracking_enabled", false)) "enabled" else "disabled",
        "Tracker: " + if (prefs.getBoolean("tracker_online", false)) "online" else "offline",
        "Last status: " + (prefs.getString("last_send_error", null) ?: "none"),
        "Last send: " + if (lastSend > 0L) DateFormat.getDateTimeInstance().format(Date(lastSend)) else "never",
        "Compliance: " + (prefs.getString("compliance_status", null) ?: "unknown") +
            " (score ${prefs.getInt("compliance_score", 100)})",
        "Last position: " + if (lat != null && lng != null) "$lat, $lng" else "none",
    )
}

/**
 * clickable comes before padding, so the touch area covers the full width and includes the 14 dp
 * vertical padding.
 */
@Composable
internal fun MenuRow(item: MenuItem, onClick: () -> Unit) {
    Text(
        item.title,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
    )
}

/**
 * Opens the item's screen; Settings asks for the password first when it is turned on.
 */
internal fun menuItemAction(
    item: MenuItem,
    prefs: SharedPreferences,
    showPasswordDialog: MutableState<Boolean>,
    currentScreen: MutableState<String>,
): () -> Unit = {
    if (item.screen == "settings" && prefs.getBoolean("password_enabled", false)) {
        // Opens the dialog instead of the screen, and the dialog switches to settings after a
        // correct password.
        showPasswordDialog.value = true
    } else {
        // Every other item, and Settings when password_enabled is false or unset, switches screen
        // directly.
        currentScreen.value = item.screen
    }
}

/**
 * Asks for the Settings password. input and error are remembered inside the dialog, so they are
 * dropped whenever it leaves composition.
 */
@Composable
private fun PasswordDialog(showPasswordDialog: MutableState<Boolean>, currentScreen: MutableState<String>) {
    val context = LocalContext.current
    val input = remember(calculation = PasswordInputState)
    val error = remember(calculation = PasswordErrorState)
    // Tapping outside only hides the dialog, and the current screen stays main.
    AlertDialog(
        onDismissRequest = { showPasswordDialog.value = false },
        title = { Text("Settings password") },
        text = {
            Column {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                )
                // Once shown, the error line stays while the user keeps typing, until the dialog
                // closes.
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (AuthStore(context).isPasswordValid(input.value)) {
                    // Hiding the dialog and switching to settings happen together in one click, so
                    // the dialog never shows over the Settings screen.
                    showPasswordDialog.value = false
                    currentScreen.value = "settings"
                } else {
                    // The dialog stays open with the typed text kept, so the user can correct it.
                    error.value = "Wrong password"
                }
            }) { Text("Open") }
        },
        dismissButton = { TextButton(onClick = { showPasswordDialog.value = false }) { Text("Cancel") } },
    )
}
