package flipboard.service

import android.content.Context
import android.content.res.Resources

/**
 * The app's hub: one instance, made when the application starts.
 */
class FlipboardManager(val appContext: Context) {
    companion object {
        lateinit var instance: FlipboardManager
    }

    val resources: Resources
        get() = appContext.resources
}
