/*
 * Builds a scrollable help screen with setup steps, a grid of screenshot thumbnails, a feature
 * list and support text, plus a full-size screenshot viewer. Tapping a thumbnail stores its
 * drawable ID in one saved state value, and the dialog at the end of HelpScreen is shown whenever
 * that value is non-null; closing the dialog sets it back to null. Body strings that mention the
 * gps.geotrace.example domain go through HelpTextWithLinks, which builds an annotated string with
 * the display text and a separate tap target for each match. The back button only calls the
 * caller's onBack, so navigation stays with the caller.
 */
package co.dalrirel.mobiletracker.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import co.dalrirel.mobiletracker.R

/**
 * The list order sets the grid order, filling rows of three from left to right. Each label serves
 * as both the thumbnail caption and the image content description.
 */
private val helpShots = listOf(
    HelpShot(R.drawable.help_shot_1, "Home"),
    HelpShot(R.drawable.help_shot_2, "Chat"),
    HelpShot(R.drawable.help_shot_3, "Camera"),
    HelpShot(R.drawable.help_shot_4, "Settings"),
    HelpShot(R.drawable.help_shot_5, "Tracking settings"),
    HelpShot(R.drawable.help_shot_6, "SOS"),
    HelpShot(R.drawable.help_shot_7, "SOS email alert")
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpScreen(onBack: () -> Unit) {
    // Holds the drawable ID of the screenshot shown full size, or null when no dialog is open.
    // rememberSaveable keeps an open dialog across configuration changes, because a plain Int can
    // be saved.
    var fullScreenResId by rememberSaveable { mutableStateOf<Int?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Help", fontWeight = FontWeight.Bold) })
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ContentScale.Fit inside a fixed 88.dp height keeps the whole logo visible and leaves
            // letterbox space instead of cropping it.
            Image(
                painter = painterResource(R.drawable.dalrirel_logo_source),
                contentDescription = "Geotrace Logo",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(88.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .align(Alignment.CenterHorizontally),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "Mobile Geotrace Help",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )

            HelpSectionTitle("GPS Tracker")
            // Uses HelpTextWithLinks instead of Text because this string contains the domain,
            // which becomes a tappable link.
            HelpTextWithLinks(
                "The GPS Mobile Geotrace application allows you to convert your Android and iOS mobile devices into GPS trackers (GPS tracking devices) and access all GPS server features. To use this application, you must have a personal account or access to hosted software at https://gps.geotrace.example/mobile/tracking.php"
            )

            HelpSectionTitle("Android devices")
            Text(
                "Your Android mobile device can be transformed into a GPS device with the Geotrace Mobile Tracker application."
            )

            // Each step is a separate HelpBullet, so any URL inside a step is also made tappable.
            HelpSectionTitle("How to start using my mobile device as a GPS device?")
            HelpBullet("Download the Geotrace Mobile Tracker application.")
            HelpBullet("Install and start the application on your device.")
            HelpBullet("Create an account on https://gps.geotrace.example/mobile/tracking.php")
            HelpBullet("Add your device to the account. Enter the device Name and IMEI number.")
            HelpBullet("Make sure GPS and Internet connection are enabled on the device.")
            HelpBullet("In the app go to Settings and set Server to https://gps.geotrace.example")
            HelpBullet("Enter your Tracking API Key in Settings and tap Save.")
            HelpBullet("Allow Location “All the time” and unrestricted battery use so tracking stays online.")
            HelpBullet("Tap Start tracking in the app.")
            HelpBullet("Wait for the device to get a satellite fix (best outdoors with clear sky).")
            HelpBullet("After some minutes you will see the location of your device on the map.")
            HelpBullet("For better battery life, set the tracking interval to at least 60–120 seconds.")
            HelpBullet("Tracking keeps running in the background until you tap Stop tracking.")

            HelpSectionTitle("Screenshots")
            Text("Tap a thumbnail to open full size.")
            // With the seven shots in helpShots, chunked(3) gives rows of 3, 3 and 1 items.
            helpShots.chunked(3).forEach { rowShots ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    rowShots.forEach { shot ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .border(1.dp, Color(0xFFB0BEC5), RoundedCornerShape(8.dp))
                                .clickable { fullScreenResId = shot.resId }
                                .padding(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Image(
                                painter = painterResource(shot.resId),
                                contentDescription = shot.label,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(0.55f)
                                    .clip(RoundedCornerShape(6.dp)),
                                contentScale = ContentScale.Crop
                            )
                            Text(
                                shot.label,
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.padding(top = 4.dp),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    // Pad short rows so thumbnails keep the same width
                    repeat(3 - rowShots.size) {
                        // For the last row of one shot, two spacers are added, so the three equal
                        // weights give the lone thumbnail one third of the row width.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }

            HelpSectionTitle("App features")
            HelpBullet("Status — view online status and latest location.")
            HelpBullet("Tasks — receive and complete tasks from the main account.")
            HelpBullet("Chat — message the main account.")
            HelpBullet("Camera — capture and upload a photo with location.")
            HelpBullet("SOS — send an emergency alert (long press from home, or Send SOS).")
            HelpBullet("Settings — server, API key, interval, towing/compliance, auto startup.")

            HelpSectionTitle("Support")
            HelpTextWithLinks("Website: https://gps.geotrace.example/mobile/tracking.php")
            HelpTextWithLinks("Do not reply to automated event emails from gps.geotrace.example.")

            Spacer(Modifier.height(8.dp))
            // Calls onBack directly, so what going back means depends on the caller.
            Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text("Back")
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // The dialog is composed only while a resource ID is set; a back press, an outside tap, a tap
    // on the image or the Close button all clear it.
    fullScreenResId?.let { fullResId ->
        Dialog(
            onDismissRequest = { fullScreenResId = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.94f)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // weight(1f) gives the image only the height left after the Close button, so
                    // the button stays on screen even for tall screenshots.
                    Image(
                        painter = painterResource(fullResId),
                        contentDescription = "Full size screenshot",
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { fullScreenResId = null },
                        contentScale = ContentScale.Fit
                    )
                    TextButton(onClick = { fullScreenResId = null }) {
                        Text("Close", color = Color.White)
                    }
                }
            }
        }
    }
}

@Composable
private fun HelpSectionTitle(text: String) {
    // The heading color matches linkColor in HelpTextWithLinks, so section titles and links share
    // one blue.
    Text(
        text,
        style = MaterialTheme.typography.titleMedium.copy(
            color = Color(0xFF1565C0),
            fontWeight = FontWeight.Bold
        ),
        modifier = Modifier.padding(top = 8.dp)
    )
}

@Composable
private fun HelpBullet(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        Text("•", style = MaterialTheme.typography.bodyMedium)
        // weight(1f, fill = false) caps the text at the width left after the bullet so long lines
        // wrap, without stretching short lines to fill the row.
        HelpTextWithLinks(text, Modifier.weight(1f, fill = false))
    }
}

/**
 * Renders [text] with gps.geotrace.example URLs as tappable annotated links.
 */
@Composable
private fun HelpTextWithLinks(text: String, modifier: Modifier = Modifier) {
    val uriHandler = LocalUriHandler.current
    val linkColor = Color(0xFF1565C0)
    // Keyed on text, so the regex scan and string building run again only when a different string
    // is passed in, not on every recomposition.
    val annotated = remember(text) {
        buildAnnotatedString {
            val urlRegex =
                Regex("""https?://gps\.geotrace\.example/mobile/tracking\.php#?|https?://gps\.geotrace\.example/?|gps\.geotrace\.example""")
            var cursor = 0
            // With no matches the loop is skipped, and the final append copies the whole string
            // unchanged.
            val matches = urlRegex.findAll(text).toList()
            for (match in matches) {
                if (match.range.first > cursor) {
                    append(text.substring(cursor, match.range.first))
                }
                // Strip trailing punctuation from the matched URL.
                var raw = match.value
                var suffix = ""
                // Characters from this set at the end of the match go into suffix, so they are
                // appended after the link span and stay outside both the underline and the tap
                // target.
                while (raw.isNotEmpty() && raw.last() in ".,);]") {
                    suffix = raw.last() + suffix
                    raw = raw.dropLast(1)
                }

                val normalized = when {
                    // Mobile tracking page must open exactly as https://.../tracking.php#
                    raw.contains("/mobile/tracking.php", ignoreCase = true) -> {
                        when {
                            // A tracking-page match without a scheme is replaced with the full
                            // https form, and the hash is added.
                            !raw.startsWith("http", ignoreCase = true) ->
                                "https://gps.geotrace.example/mobile/tracking.php#"
                            !raw.endsWith("#") -> "$raw#"
                            else -> raw
                        }
                    }
                    // Plain domain links must resolve to the mobile tracking page with hash.
                    raw.equals("gps.geotrace.example", ignoreCase = true) ||
                        raw.equals("https://gps.geotrace.example", ignoreCase = true) ||
                        raw.equals("http://gps.geotrace.example", ignoreCase = true) ||
                        raw.equals("https://gps.geotrace.example/", ignoreCase = true) ->
                        "https://gps.geotrace.example/mobile/tracking.php#"
                    else ->
                        if (raw.startsWith("http", ignoreCase = true)) raw else "https://$raw"
                }

                // The annotation is pushed before the styled text and popped right after it, so it
                // covers only the characters of raw. Taps on the suffix or the surrounding text
                // find no URL.
                pushStringAnnotation(tag = "URL", annotation = normalized)
                withStyle(
                    SpanStyle(
                        color = linkColor,
                        textDecoration = TextDecoration.Underline,
                        fontWeight = FontWeight.Medium
                    )
                ) {
                    append(raw)
                }
                pop()
                append(suffix)
                // match.range is inclusive, so the next plain-text copy starts one character past
                // its last index.
                cursor = match.range.last + 1
            }
            // Adds any text after the last match, such as the period that ends the support
            // sentence.
            if (cursor < text.length) append(text.substring(cursor))
        }
    }

    ClickableText(
        text = annotated,
        modifier = modifier,
        style = MaterialTheme.typography.bodyMedium.copy(
            color = MaterialTheme.colorScheme.onSurface
        ),
        onClick = { offset ->
            annotated.getStringAnnotations(tag = "URL", start = offset, end = offset)
                .firstOrNull()
                ?.let { uriHandler.openUri(it.item) }
        }
    )
}
