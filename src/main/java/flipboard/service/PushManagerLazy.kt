/*
 * Creates the flavor's push service manager once, on first access, from the app.
 */
package flipboard.service

import flipboard.FlavorModule

internal val PushManagerLazy: Any by lazy {
    (FlavorModule.createPushServiceManager(FlipboardManager.instance.app))
}
