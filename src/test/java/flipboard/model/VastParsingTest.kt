/*
 * Checks that JsonIterator reads a stream of back-to-back JSON objects, not a JSON array, into one
 * Vast value each, in order. The first object fills a full linear creative; the second has a null
 * Ad and must still count as its own document instead of ending the stream.
 */
package flipboard.model

import flipboard.json.JsonIterator
import flipboard.json.toList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VastParsingTest {
    @Test
    fun readsEachVastDocumentOfAStream() {
        val stream = """
            {"Ad":{"Impression":["http://ads/imp"],"Creatives":[{"Linear":{
              "MediaFiles":[{"type":"video/mp4","uri":"http://ads/v.mp4","width":640,"height":360}],
              "TrackingEvents":{"Tracking":[{"start":["http://ads/start"],"complete":["http://ads/done"]}]},
              "VideoClicks":{"ClickThrough":"http://advertiser","ClickTracking":["http://ads/click"]}}}]}}
            {"Ad":null}
        """.byteInputStream()

        // toList drains the iterator; two objects separated only by whitespace give two entries.
        val docs = JsonIterator(stream, Vast::class.java).toList()

        assertEquals(2, docs.size)
        val linear = docs[0].Ad!!.Creatives!![0].Linear!!
        assertEquals(640, linear.MediaFiles!![0].width)
        assertEquals(listOf("http://ads/done"), linear.TrackingEvents!!.Tracking!![0].complete)
        assertEquals("http://advertiser", linear.VideoClicks!!.ClickThrough)
        assertEquals(listOf("http://ads/imp"), docs[0].Ad!!.Impression)
        assertNull(docs[1].Ad)
    }
}
