/*
 * Exercises FlipboardManager's account refresh paths for a user signed in to a local FlapServer.
 * Each test instance points the settings at the server, marks the connection as up, signs in and
 * waits for it, then records every message the sections proxy posts, so a test can check the exact
 * sequence its own call produced. The tests cover updateAccount picking up a service linked
 * elsewhere and failing offline, loadApiClients storing tokens, and updateUserProfile applying the
 * reply.
 */
package flipboard.service

import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelper
import flipboard.util.AccountHelperTest.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A signed-in user's account refreshed from the server stand-in: services, magazines, tokens, profile. */
@RunWith(RobolectricTestRunner::class)
class AccountRefreshTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    /**
     * Each message paired with its data, in posting order; the observer is added after sign-in, so
     * sign-in's own messages are not recorded.
     */
    private val sectionMessages = ArrayList<Pair<FlipboardManager.SectionsAndAccountMessage, Any?>>()

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
        var done = false
        FlipboardManager.instance.loginFlipboard("sample_reader", "reader-pass", flipboard.toolbox.Observer { _, _, _ -> done = true })
        // Blocks until the callback has run, so the observer added next starts from a signed-in
        // user.
        await { done }
        FlipboardManager.instance.sectionsProxy.addObserver(flipboard.toolbox.Observer { _, message, data -> sectionMessages.add(message to data) })
    }

    @Test
    fun updateAccountBringsInAServiceConnectedElsewhere() {
        var connected = false
        // Links twitter through an SSO token, so the server lists that service for the account
        // from then on.
        AccountHelper.signInWithSsoToken("twitter", "tw-5", null, false, object : AccountHelper.LoginResultListener {
            override fun onLoginSucceeded(signInMethod: AccountHelper.SignInMethod, hasToc: Boolean, userCredential: AccountHelper.UserCredential?) {
                connected = true
            }

            override fun onLoginFailed(errorMessage: String?) {}
        })
        await { connected }
        // Removed only locally, so the server still has the link and updateAccount must bring it
        // back; this removal posts the REMOVE_ACCOUNT message expected first below.
        FlipboardManager.instance.user.removeAccount("twitter")
        // Drops the sign-in messages from the SSO step, so the list checked later holds only what
        // the removal and updateAccount post.
        sectionMessages.removeAll { it.first == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_LOGGED_IN }
        val results = ArrayList<Any>()

        // The observer receives a result message; the test waits for the first one and checks it.
        FlipboardManager.instance.updateAccount(flipboard.toolbox.Observer { _, message, _ -> results.add(message) })
        await { results.isNotEmpty() }

        assertEquals(FlipboardManager.UpdateAccountMessage.SUCCEEDED, results[0])
        assertEquals("tw-5", FlipboardManager.instance.user.getServiceRemoteId("twitter"))
        // The server's account data also brings one magazine.
        assertEquals(1, FlipboardManager.instance.user.getMagazines().size)
        val messages = sectionMessages.map { it.first }
        assertEquals(listOf(FlipboardManager.SectionsAndAccountMessage.REMOVE_ACCOUNT, FlipboardManager.SectionsAndAccountMessage.ADD_ACCOUNT,
                FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED), messages)
        // The ADD_ACCOUNT data is the re-added Account, carrying the twitter id.
        assertEquals("tw-5", (sectionMessages[1].second as Account).serviceId)
    }

    @Test
    fun updateAccountOfflineSaysSo() {
        val results = ArrayList<Pair<Any, Any?>>()
        // The connection is marked down before the call and restored right after the wait, before
        // the assertion, so a failed check does not leave it offline.
        NetworkManager.updateConnectionState(false, true, false)

        FlipboardManager.instance.updateAccount(flipboard.toolbox.Observer { _, message, data -> results.add(message to data) })
        await { results.isNotEmpty() }

        NetworkManager.updateConnectionState(true, false, true)
        // The failure carries the localized network_not_available string as its data.
        assertEquals(FlipboardManager.UpdateAccountMessage.FAILED_WITH_MESSAGE to FlipboardManager.instance.appContext.getString(R.string.network_not_available), results[0])
    }

    @Test
    fun apiTokensAreFetchedAndKept() {
        var result: Map<String, Any>? = null

        // The parameter is named result2 so the assignment sets the outer result.
        FlipboardManager.instance.loadApiClients(object : Flap.TypedResultObserver<Map<String, Any>> {
            override fun onResult(result2: Map<String, Any>) {
                result = result2
            }

            override fun onError(message: String) {}
        })
        await { result != null }

        // Only the prefix is checked; the returned map must hold the same access token that
        // FlipboardManager keeps.
        assertTrue(FlipboardManager.accessToken!!.startsWith("access-1001-"))
        assertEquals(FlipboardManager.accessToken, result!!["access_token"])
        // The refresh token must be persisted in the uid preferences as well as held in memory.
        assertEquals(FlipboardManager.refreshToken, FlipboardManager.uidPreferences.getString("refresh_token", null))
    }

    @Test
    fun profileUpdateAppliesTheServersAnswer() {
        // Magazines are cleared first, so the count after the call comes only from the server's
        // answer.
        FlipboardManager.instance.user.setMagazines(null)

        // toBlocking().single() waits for the one result of the profile update.
        FlipboardManager.instance.updateUserProfile("Sample R.", "Reads a lot").toBlocking().single()

        assertEquals(1, FlipboardManager.instance.user.getMagazines().size)
        // The profile update must post exactly one section message.
        assertEquals(listOf(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED), sectionMessages.map { it.first })
    }
}
