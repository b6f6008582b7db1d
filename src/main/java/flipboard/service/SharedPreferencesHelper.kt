/*
 * Opens the private flipboard_settings preferences lazily, on first access, from the application
 * instance.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import flipboard.app.FlipboardApplication

val globalSharedPrefs: SharedPreferences by lazy { FlipboardApplication.instance.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE) }
