/*
 * Holds the private "logs" preferences, opened from the application on first use.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences

import flipboard.app.FlipboardApplication

private val logPrefs: SharedPreferences by lazy { FlipboardApplication.instance.getSharedPreferences("logs", Context.MODE_PRIVATE) }
