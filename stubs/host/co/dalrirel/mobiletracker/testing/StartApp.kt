// The start example (see README): launches MainActivity under Robolectric, the app's host here,
// with the tracker stub server up, and saves a screenshot of the main screen to target/screenshots/.
package co.dalrirel.mobiletracker.testing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import co.dalrirel.mobiletracker.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Under Robolectric, opens MainActivity, points its tracker_prefs at a freshly started
 * TrackerStubServer with a fixed IMEI, checks that Start tracking is shown, and saves the drawn
 * window as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        FakeAndroidKeyStore.install()
        TrackerStubServer().use { server ->
            rule.activity.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.url)
                .putString("custom_imei", "356938035643809")
                .apply()
            rule.onNodeWithText("Start tracking").assertExists()
            val view = rule.activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            val out = File("target/screenshots/main.png").apply { parentFile.mkdirs() }
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Main screen saved to ${out.absolutePath}")
        }
    }
}
