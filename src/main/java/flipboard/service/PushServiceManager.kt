package flipboard.service

import android.content.Context

/**
 * The base of a build flavor's push service, made with the application context.
 */
abstract class PushServiceManager(val context: Context)
