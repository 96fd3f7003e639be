/*
 * Keeps one settings password in encrypted preferences and checks typed input against it;
 * isPasswordValid is false until savePassword has run.
 */
package co.dalrirel.mobiletracker.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class AuthStore(context: Context) {

    /**
     * Keys are encrypted with AES256-SIV and values with AES256-GCM under one device master key.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "auth_store",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun savePassword(password: String) {
        prefs.edit()
            .putString("settings_password", password)
            .apply()
    }

    fun isPasswordValid(input: String): Boolean {
        val stored = prefs.getString("settings_password", null)
        // With nothing saved, every input fails, including an empty string.
        return stored != null && stored == input
    }
}
