/*
 * Turns one map entry into a key=value pair with both sides URL-encoded as UTF-8.
 */
package co.dalrirel.mobiletracker.ui.screens

import java.net.URLEncoder

internal object FormEntryEncoder : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        // For example, key "a b" and value "x&y" give "a+b=x%26y".
        return URLEncoder.encode(entry.key, Charsets.UTF_8.name()) + "=" + URLEncoder.encode(entry.value, Charsets.UTF_8.name())
    }
}
