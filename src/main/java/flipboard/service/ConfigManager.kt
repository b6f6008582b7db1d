/*
 * Gives Java callers a static getConfigSetting that delegates to the package-level loader.
 */
package flipboard.service

import flipboard.model.ConfigSetting

object ConfigManager {
    @JvmStatic
    fun getConfigSetting(): ConfigSetting = flipboard.service.getConfigSetting()
}
