package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import flipboard.io.NetworkManager
import java.io.IOException
import okhttp3.Request
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Loads network images, keeping the decoded ones in memory.
 */
object Load {
    private val memoryCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    @JvmStatic
    fun with(context: Context) = Loader

    @JvmStatic
    fun clearMemoryCache() {
        memoryCache.evictAll()
    }

    /** A session's images are let go when it ends. */
    @JvmStatic
    fun onSessionEnded() {
        clearMemoryCache()
    }

    object Loader {
        fun load(url: String?) = ImageRequest(url)
    }

    class ImageRequest(private val url: String?) {
        fun asBitmap() = this

        /** Fetches the image, decoded at the smallest halving that is still at least [width] by [height], and keeps it in memory. */
        fun fetch(width: Int, height: Int): Observable<Bitmap> = Observable.fromCallable {
            val bytes = NetworkManager.client.newCall(Request.Builder().url(url!!).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP " + response.code() + " for " + url)
                response.body()!!.bytes()
            }
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            var sample = 1
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                    ?: throw IOException("not an image: " + url)
            memoryCache.put(url, bitmap)
            bitmap
        }.subscribeOn(Schedulers.io())

        /** The image if it is in memory. */
        fun cached(): Bitmap? = url?.let { memoryCache.get(it) }

        /** Fetches and decodes the image in the background and keeps it in memory. */
        fun preload() {
            if (url == null || memoryCache.get(url) != null) return
            Observable.fromCallable {
                NetworkManager.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    BitmapFactory.decodeStream(response.body()!!.byteStream())
                }
            }.subscribeOn(Schedulers.io()).subscribe({ bitmap ->
                if (bitmap != null) memoryCache.put(url, bitmap)
            }, {
                Log.mainLog.warn("image preload failed: %s", url)
            })
        }
    }
}
