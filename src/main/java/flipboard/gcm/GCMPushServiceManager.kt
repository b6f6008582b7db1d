package flipboard.gcm

import android.content.Context
import flipboard.service.PushServiceManager

/**
 * The push service of this build flavor. Nothing in the app asks it for pushes yet.
 */
class GCMPushServiceManager(context: Context) : PushServiceManager(context)
