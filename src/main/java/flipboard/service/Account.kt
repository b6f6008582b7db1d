package flipboard.service

import flipboard.model.UserService

/**
 * The user's account on a service, with the user's id there.
 */
class Account(val service: String, val serviceId: String?) {
    /** The user's profile on the service, as the server lists it. */
    @JvmField
    var userInfo: UserService? = null

    /** The user's name on the service. */
    var name: String? = null

    /** The API tokens kept for the signed-in user (FlipboardManager.refreshAccountTokens). */
    val credentials: Credentials
        get() = Credentials(FlipboardManager.uidPreferences.getString("access_token", null),
                FlipboardManager.uidPreferences.getString("refresh_token", null))

    class Credentials(@JvmField val accessToken: String?, @JvmField val refreshToken: String?)

    companion object {
        /** Whether [service]'s content is behind a paywall (the services config says so). */
        @JvmStatic
        fun isPaywallService(service: String?): Boolean = service != null && ServicesManager.getServicesById()[service]?.paywall == true
    }
}
