/*
 * Downloads URLs over OkHttp with a 32 MB disk cache whose directory comes from the cache_location
 * preference, and returns body bytes paired with their content type. The cache and the client that
 * uses it are built lazily. Building the client reads downloadCache, which picks the directory and
 * schedules deletion of the unused one. Callers either get Observables that do the work on the IO
 * scheduler or call the blocking helpers directly.
 */
package flipboard.util

import android.content.Context
import android.util.Pair
import flipboard.app.FlipboardApplication
import flipboard.io.NetworkManager
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ObserverAdapter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import rx.Observable
import rx.functions.Action0
import rx.functions.Func1

object Download {
    /**
     * Maps the preference to a directory. "external" gives the app's external download-cache
     * directory only when it exists and is readable, "internal" gives a private directory that
     * getDir creates if needed, and any other value gives null.
     */
    @JvmStatic
    fun getDownloadDir(context: Context, dirPref: String): File? {
        if (dirPref == "external") {
            val externalFilesDir = context.getExternalFilesDir("download-cache")
            if (externalFilesDir != null && externalFilesDir.canRead()) {
                return externalFilesDir
            }
        } else if (dirPref == "internal") {
            return context.getDir("download-cache", Context.MODE_PRIVATE)
        }
        return null
    }

    /**
     * With the default "external" and no readable external storage, the directory falls back to
     * "internal", and the background step below then targets the external location for deletion.
     */
    private val downloadCacheLazy: Lazy<Cache> = lazy {
        val application = FlipboardApplication.instance
        val prefs = application.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        var dirPref: String = prefs.getString("cache_location", "external")
        var dir = getDownloadDir(application, dirPref)
        if (dir == null && dirPref == "external") {
            // Fall back to internal if external is not an option
            dirPref = "internal"
            dir = getDownloadDir(application, dirPref)
        }

        // Runs on the IO scheduler so the first reader of downloadCache is not held up by the
        // deletion; the empty Observable completes at once, and any failure is only printed.
        Observable.empty<Any>().subscribeOnIo()
                .doOnCompleted(Action0 {
                    // Remove non-matching cache if possible.
                    try {
                        if (dirPref == "internal") {
                            JavaUtil.deleteFile(getDownloadDir(application, "external"))
                        } else {
                            JavaUtil.deleteFile(getDownloadDir(application, "internal"))
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                })
                .subscribe()
        Cache(dir, (32 * 1024 * 1024).toLong())
    }


    /**
     * Starts from NetworkManager.client so it keeps that client's settings; interceptors run in
     * the order added, so UseCacheInterceptor comes first.
     */
    private val clientWithCacheLazy: Lazy<OkHttpClient> = lazy {
        val builder = NetworkManager.client.newBuilder()
        builder.interceptors().add(UseCacheInterceptor())
        builder.addInterceptor(Interceptor { chain ->
            val request = chain.request()
            chain.proceed(request.newBuilder().url(request.url().toString()).build())
        })
        builder.cache(downloadCache)
        builder.build()
    }

    @JvmStatic
    val clientWithCache: OkHttpClient
        @JvmName("getClientWithCache") get() = clientWithCacheLazy.value
    @JvmStatic
    val downloadCache: Cache
        @JvmName("getDownloadCache") get() = downloadCacheLazy.value

    /**
     * Switches to the IO scheduler before clientWithCache is read, so the lazy client and cache
     * setup, including the preference read, happen off the caller's thread.
     */
    @JvmStatic
    fun get(url: String): Observable<Pair<ByteArray, String>> {
        return Observable.just(url).subscribeOnIo()
                .flatMap(Func1 { s -> get(s, clientWithCache) })
    }

    /**
     * getBytes returns null for a non-success response or an IOException, and !! turns that into
     * an exception that reaches subscribers through onError.
     */
    @JvmStatic
    fun get(url: String, client: OkHttpClient): Observable<Pair<ByteArray, String>> {
        return Observable.just(url).subscribeOnIo()
                .map(Func1 { s -> getBytes(s, client)!! })
    }

    @JvmStatic
    fun getBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        var result: Pair<ByteArray, String>? = null
        try {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            // Only successful responses yield bytes; otherwise the result stays null and the
            // response is closed.
            if (response.isSuccessful) {
                val body = response.body()!!
                val bytes = body.bytes()
                val mediaType = body.contentType().toString()
                body.close()
                result = Pair(bytes, mediaType)
            } else {
                response.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return result
    }

    @JvmStatic
    fun downloadMedia(url: String): Pair<ByteArray, MediaType>? = downloadMedia(url, clientWithCache)

    @JvmStatic
    fun downloadMedia(url: String, client: OkHttpClient): Pair<ByteArray, MediaType>? {
        try {
            // FORCE_CACHE keeps the call off the network; on a cache miss OkHttp answers with a
            // 504 whose body is empty, and the size check below turns that into null.
            val body = client.newCall(Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()).execute().body()!!
            val result = body.bytes()
            body.close()
            if (result == null || result.size == 0) {
                return null
            }
            return Pair(result, body.contentType())
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

    }

    /** The bytes of the file at [path] kept in [diskCache], with the media type its content shows; null when it is not there. */
    @JvmStatic
    fun readFileBytes(path: String, diskCache: File): Pair<ByteArray, MediaType>? {
        // Only the last path segment is used, so "a/b/img.png" is looked up as img.png directly
        // inside diskCache.
        val file = File(diskCache, File(path).name)
        if (!file.exists()) return null
        val bytes = file.readBytes()
        // The type is sniffed from the leading bytes rather than the file name, so unrecognized
        // content makes the whole result null even though the file exists.
        val type = URLConnection.guessContentTypeFromStream(ByteArrayInputStream(bytes)) ?: return null
        return Pair(bytes, MediaType.parse(type))
    }

    /**
     * Fire-and-forget: only onNext touches the counters, so a failed download changes neither. Two
     * 1,000-byte successes raise count by 2 and byteCount by 2,000.
     */
    @JvmStatic
    fun fetchCounted(url: String, count: AtomicInteger, byteCount: AtomicLong) {
        Download.get(url).subscribe(object : ObserverAdapter<Pair<ByteArray, String>>() {
            override fun onNext(result: Pair<ByteArray, String>) {
                count.incrementAndGet()
                byteCount.addAndGet(result.first.size.toLong())
            }
        })
    }

    /**
     * Emits the body unread and unclosed, so the subscriber owns it and must close it. Non-success
     * responses still emit their body, and an IOException emits null.
     */
    @JvmStatic
    fun fetchResponseBody(url: String, client: OkHttpClient): Observable<ResponseBody?> {
        return Observable.just(url).subscribeOnIo()
                .map(Func1 { s ->
                    var body: ResponseBody? = null
                    try {
                        val response = client.newCall(Request.Builder().url(s).build()).execute()
                        body = response.body()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    body
                })
    }

    @JvmStatic
    fun clearCache() {
        downloadCache.evictAll()
    }
}
