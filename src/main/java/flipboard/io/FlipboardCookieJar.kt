/*
 * Holds cookies only for two fixed hosts: cookies from any other host are ignored, and requests to
 * other hosts get no cookies.
 */
package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class FlipboardCookieJar : CookieJar {
    private var cookies = emptyList<Cookie>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isTrustedHost(url)) {
            // Each save replaces the whole stored list rather than merging into it.
            this.cookies = cookies
        } else {
            if (NetworkManager.log.enabled)
                NetworkManager.log.debug("Rejecting cookies from %s", url)
        }
    }

    override fun loadForRequest(url: HttpUrl) = if (isTrustedHost(url)) cookies else emptyList()

    private fun isTrustedHost(url: HttpUrl) =
        with(url.host()) { this == "prod.service.example" || this == "staging.service.example" }
}
