/*
 * Records each request accepted by RequestLogEntry.isFlipboardApiRequest, with its decoded JSON
 * response, into the request log, then returns or rethrows the real outcome. It holds any
 * IOException from the chain instead of throwing at once, so a failed request is still logged. It
 * keeps the URL in NetworkManager.pendingUrls while the entry is built. The body is read through
 * peekBody, so the caller's response body stays unconsumed. NetworkManager installs this
 * interceptor only when bug reporting is enabled.
 */
package flipboard.io

import android.support.v4.util.ArrayMap
import flipboard.json.JsonSerializationWrapper
import flipboard.model.RequestLogEntry
import flipboard.util.Log
import java.io.IOException
import java.util.ArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import okhttp3.Interceptor
import okhttp3.Response

internal object LoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val log = RequestLogEntry()
        log.url = req.url().toString()
        log.startTimeUTC = System.currentTimeMillis()

        NetworkManager.log.debug("Making request: %s", log.url)

        // Holding the exception here lets the log entry be written before the exception is
        // rethrown at the end.
        var e: IOException? = null
        var response: Response? = null
        try {
            response = chain.proceed(req)
        } catch (ex: IOException) {
            e = ex
        }


        // Requests not classified as API requests skip logging entirely and pass straight through.
        if (log.isFlipboardApiRequest()) {
            NetworkManager.pendingUrls.add(log.url)
            try {
                log.flJobId = NetworkManager.getJobId(response)
                log.httpMethod = req.method()

                if (e != null) {
                    log.response = ArrayMap<String, Any>()
                    log.response.put("exception", e)
                } else {
                    // Here e is null, so proceed returned normally and response was set.
                    val r = response!!
                    log.statusCode = r.code()
                    // peekBody with a Long.MAX_VALUE limit buffers the whole body, and its
                    // contentLength gives the logged size.
                    val body = r.peekBody(Long.MAX_VALUE)
                    log.responseSizeBytes = body.contentLength()

                    var input = body.byteStream()
                    // Decoding mirrors getResponseStream, except that an unknown encoding is read
                    // as-is instead of failing.
                    val contentEncoding = r.header("Content-Encoding")
                    if (contentEncoding != null) {
                        if (contentEncoding.equals("gzip", ignoreCase = true)) {
                            input = GZIPInputStream(input)
                        } else if (contentEncoding.equals("deflate", ignoreCase = true)) {
                            // NOTE: this doesn't consider the situation in which "Content-Encoding: deflate" is actually a raw
                            // deflate stream rather than a zlib deflate stream.
                            input = InflaterInputStream(input)
                        }
                    }

                    // updateFeed responses are parsed as a stream of JSON objects into a list. An
                    // OutOfMemoryError during this becomes a placeholder entry instead of crashing
                    // the request.
                    if (log.url.contains("updateFeed")) {
                        val iterator = JsonSerializationWrapper.parseStream(input, MutableMap::class.java)
                        try {
                            val items = ArrayList<Any>()
                            while (iterator.hasNext()) {
                                items.add(iterator.next())
                            }
                            log.response = ArrayMap<String, Any>()
                            log.response.put("streamed", items)
                        } catch (e: OutOfMemoryError) {
                            Log.mainLog.error("Out of memory parsing network request response for debugging, %s", e)
                            e.printStackTrace()
                            log.response = ArrayMap<String, Any>()
                            log.response.put("client-side error", "out of memory while parsing for this log entry")
                        } finally {
                            // The iterator is closed on both the success and the out-of-memory
                            // paths.
                            iterator.close()
                        }

                    } else {
                        log.response = JsonSerializationWrapper.fromJson(input, MutableMap::class.java)
                    }
                }

            } catch (e: Exception) {
                // Read or parse failures are written into the entry instead of propagating, so a
                // logging problem does not change the request's outcome.
                e.printStackTrace()
                Log.mainLog.debug("Request was: " + log.url)
                log.response = ArrayMap<String, Any>()
                log.response.put("client-side error", e.message)
            }

            // The entry is stored and the URL leaves pendingUrls whether or not parsing succeeded.
            log.finished = true
            RequestLogManager.addEntry(log)
            NetworkManager.pendingUrls.remove(log.url)
        }
        // The original IOException is rethrown unchanged, so callers see the same failure they
        // would get without this interceptor.
        if (e != null) {
            throw e
        } else {
            return response!!
        }
    }
}
