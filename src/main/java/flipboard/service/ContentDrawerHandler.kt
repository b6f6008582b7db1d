package flipboard.service

import android.content.Context

/**
 * Serves the content drawer, made with the application context.
 */
class ContentDrawerHandler(val context: Context)
