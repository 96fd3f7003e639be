package co.dalrirel.mobiletracker.ui.screens

import java.net.URLEncoder
import kotlin.text.Charsets

internal object FormEntryEncoder : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        val k = entry.key
        val v = entry.value
        // Key and value are encoded separately, so an '=' or '&' inside them can't split the pair.
        return URLEncoder.encode(k, Charsets.UTF_8.name()) + "=" + URLEncoder.encode(v, Charsets.UTF_8.name())
    }
}
