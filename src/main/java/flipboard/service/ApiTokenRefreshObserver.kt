package flipboard.service

import flipboard.util.Log

/**
 * Requests the api token once an api client id has been fetched.
 */
class ApiTokenRefreshObserver internal constructor(private val observer: Flap.TypedResultObserver<Map<String, Any>>?) : Flap.TypedResultObserver<Map<String, Any>> {
    override fun onResult(result: Map<String, Any>) {
        Log.logFlipApi(Log.Level.DEBUG, "Got api client id")
        // The client id result is unused here. Only the token fetch runs, passing the caller's
        // observer along.
        FlipboardManager.instance.fetchApiToken(observer)
    }

    override fun onError(message: String) {
        observer?.onError(message)
    }
}
