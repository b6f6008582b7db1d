/*
 * Starts a FlapServer, points the app's base URL at it and polls the config until its usage host
 * is the server's /v1/usage endpoint. It then registers client experiments, submits one like
 * event, and drops and restores the network. The test waits until the server has counted a usage
 * request. Both waits share one ten-second deadline.
 */
package flipboard.usage

import flipboard.abtest.Experiments
import flipboard.abtest.testcase.OOMTest
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.service.getConfigSetting
import flipboard.stubs.server.FlapServer
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Usage events from the app go to the server stand-in, with the applied experiments. */
@RunWith(RobolectricTestRunner::class)
class UsageTest {
    @Test
    fun eventsAreUploadedWhenTheNetworkComesBack() {
        val server = FlapServer()
        val base = "http://localhost:" + server.start(0)
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        // The first call's result is dropped; the loop keeps calling until UsageV2Host names this
        // server.
        getConfigSetting()
        val end = System.currentTimeMillis() + 10000
        while (getConfigSetting().UsageV2Host != "$base/v1/usage" && System.currentTimeMillis() < end) Thread.sleep(50)

        Experiments.addClientExperiment("231", "2")
        Experiments.addClientExperiment("31", "2")
        // Adding the same pair twice still lists it once; applied experiments are joined as
        // "<id>_<group>" with commas, in insertion order.
        Experiments.addClientExperiment("31", "2")
        assertEquals("231_2,31_2", Experiments.getAppliedExperiments())
        OOMTest.chooseTestGroup()
        UsageEvent.create(UsageEvent.EventAction.like, UsageEvent.EventCategory.item).submit()
        NetworkManager.updateConnectionState(false, false, false)
        // The switch back to connected is what the test expects to start the upload of the queued
        // event.
        NetworkManager.updateConnectionState(true, false, true)

        // Uses the same end as the config wait, so both waits together take at most about ten
        // seconds.
        while (server.count("usage") == 0 && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(server.count("usage") >= 1)
        server.stop()
    }
}
