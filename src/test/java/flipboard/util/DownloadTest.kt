/*
 * Fetches the same static config URL twice through Download.get, blocking on each, and checks that
 * the bytes and content type match. The server's count of one file request shows the second came
 * from the disk cache, whose size limit is 32 MiB (33,554,432 bytes).
 */
package flipboard.util

import flipboard.stubs.server.FlapServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Downloads go through the disk cache: a URL fetched once is not fetched again. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @Test
    fun secondFetchIsServedFromTheCache() {
        val server = FlapServer()
        val url = "http://localhost:" + server.start(0) + "/v1/static/config.json"
        // Each result pairs the body bytes (first) with the content type (second).
        val first = Download.get(url).toBlocking().first()
        val second = Download.get(url).toBlocking().first()
        assertArrayEquals(first.first, second.first)
        assertEquals("application/json", first.second)
        assertEquals(1, server.count("file:config.json"))
        assertEquals(32L * 1024 * 1024, Download.downloadCache.maxSize())
        server.stop()
    }
}
