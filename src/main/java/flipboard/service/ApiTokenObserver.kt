package flipboard.service

import flipboard.toolbox.JavaUtil

/**
 * Specifies what to do with an api token response.
 *
 */
class ApiTokenObserver internal constructor(private val observer: Flap.TypedResultObserver<Map<String, Any>>?) : Flap.TypedResultObserver<Map<String, Any>> {
    override fun onResult(result: Map<String, Any>) {
        // Both tokens are stored before account tokens refresh, since the refresh reads them.
        // Missing keys give null.
        FlipboardManager.accessToken = JavaUtil.getString(result, "access_token")
        FlipboardManager.refreshToken = JavaUtil.getString(result, "refresh_token")

        FlipboardManager.instance.refreshAccountTokens()

        // The caller is notified only after the tokens are stored and the accounts are refreshed.
        observer?.onResult(result)
    }

    override fun onError(message: String) {
        FlipboardManager.log.error("failure when requesting api token %s", message)
        observer?.onError(message)
    }
}
