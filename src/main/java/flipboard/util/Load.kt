package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.widget.ImageView
import flipboard.app.FlipboardApplication
import flipboard.io.NetworkManager
import flipboard.model.Image
import java.io.File
import java.io.IOException
import okio.ByteString
import okhttp3.OkHttpClient
import okhttp3.Request
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Loads network images, keeping the decoded ones in memory.
 */
object Load {
    /**
     * sizeOf counts bytes, so the limit is an eighth of the heap in bytes, not entries. For
     * example, a 256 MB heap gives a 32 MB cache.
     */
    private val memoryCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /**
     * context is not used; every caller gets the same Loader.
     */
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

    /** Where fetched images are kept on disk, one file a URL. */
    @JvmStatic
    fun getDiskCache(): File = File(FlipboardApplication.instance.cacheDir, "images").apply { mkdirs() }

    /**
     * The file name is the MD5 of the URL in hex, 32 characters, so any URL makes a valid name and
     * the same URL always maps to the same file.
     */
    private fun diskFile(url: String) = File(getDiskCache(), ByteString.encodeUtf8(url).md5().hex())

    /** The image's bytes: its copy on disk, or fetched from the network and then kept on disk. */
    private fun download(url: String): ByteArray {
        // A file on disk is used with no network call; nothing expires it but evictDiskCache.
        val file = diskFile(url)
        if (file.exists()) return file.readBytes()
        // execute blocks; this runs only inside the fromCallable observables, subscribed on the io
        // scheduler.
        val bytes = NetworkManager.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP " + response.code() + " for " + url)
            response.body()!!.bytes()
        }
        file.writeBytes(bytes)
        return bytes
    }

    /** The client that image files are fetched with. */
    @JvmStatic
    val imageDownloadClient: OkHttpClient
        get() = NetworkManager.client

    /**
     * Each call starts a new ImageRequest; the request's own setters then add to it.
     */
    object Loader {
        fun load(url: String?) = ImageRequest(url)

        /** A request for the largest size of [image]. */
        fun load(image: flipboard.model.Image?) = ImageRequest(image?.largestUrl)

        fun placeholder(drawable: Drawable?) = ImageRequest(null).placeholder(drawable)

        /** A request that shows the drawable [id] until its image (given with load) is there. */
        fun placeholder(id: Int) = ImageRequest(null).placeholder(id)

        /** A request for an image shown in a circle; its url is given with load. */
        fun circle() = ImageRequest(null).circleCrop()

        /** Drops the images kept on disk, so the next loads fetch them anew. */
        fun evictDiskCache() = apply { getDiskCache().listFiles()?.forEach { it.delete() } }
    }

    /**
     * A builder: each setter changes this request and returns it.
     */
    class ImageRequest(private var url: String?) {
        private var placeholderId = 0
        private var placeholderDrawable: Drawable? = null
        private var circle = false
        private var centerCrop = false

        fun asBitmap() = this

        fun url(): String? = url

        /** Fetches the image, decoded at the smallest halving that is still at least [width] by [height], and keeps it in memory. */
        fun fetch(width: Int, height: Int): Observable<Bitmap> = Observable.fromCallable {
            // A null url fails here, delivered as the observable's error.
            val bytes = download(url!!)
            // Reads only the size, decoding no pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            var sample = 1
            // Halves while the next halving still covers the size asked for. For example,
            // 4000x3000 for 1000x700 gives sample 4 (1000x750). An unreadable image leaves
            // outWidth -1, so sample stays 1 and the decode below fails.
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                    ?: throw IOException("not an image: " + url)
            // The sampled bitmap is kept under the url, so cached() and into() later get this
            // smaller one.
            memoryCache.put(url, bitmap)
            bitmap
        }.subscribeOn(Schedulers.io())

        /** The path of the image's copy on disk, or null when it has none. */
        fun cachedFilePath(): String? = url?.let { diskFile(it) }?.takeIf { it.exists() }?.path

        /** The image if it is in memory. */
        fun cached(): Bitmap? = url?.let { memoryCache.get(it) }

        /** Fetches and decodes the image in the background and keeps it in memory. */
        fun preload() {
            // An image already in memory is not fetched again.
            if (url == null || memoryCache.get(url) != null) return
            // A failure is only logged.
            fetch().subscribeOn(Schedulers.io()).subscribe({}, {
                Log.mainLog.warn("image preload failed: %s", url)
            })
        }

        /** What the view shows until the image is there, and when it can't be had. */
        fun placeholder(id: Int) = apply { placeholderId = id }

        fun placeholder(drawable: Drawable?) = apply { placeholderDrawable = drawable }

        fun load(url: String?) = apply { this.url = url }

        /** The largest size of [image]. */
        fun load(image: flipboard.model.Image?) = apply { this.url = image?.largestUrl }

        /** Shows the image scaled to fill the view, its middle kept. */
        fun centerCrop() = apply { centerCrop = true }

        /** Shows the image at once when it comes; images here always do. */
        fun skipFade() = this

        /** Shows the image cut to the largest circle in its middle. */
        fun circleCrop() = apply { circle = true }

        /** The view scales the image to fit itself (its scale type), so there is nothing to do here. */
        fun fit() = this

        /** Shows the placeholder, then the image once it is fetched (or taken from memory). */
        fun into(view: ImageView) {
            // The placeholders are shown before the url check, so a request with no url still
            // shows one. If both are set, the drawable wins, being set last.
            if (centerCrop) view.scaleType = ImageView.ScaleType.CENTER_CROP
            if (placeholderId != 0) view.setImageResource(placeholderId)
            if (placeholderDrawable != null) view.setImageDrawable(placeholderDrawable)
            if (url == null) return
            // The tag tells, when the image arrives, whether the view still wants it.
            view.tag = url
            fetch().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ bitmap ->
                // A view that was given another image meanwhile keeps that one.
                if (view.tag == url) view.setImageBitmap(if (circle) cropToCircle(bitmap) else bitmap)
            }, {
                // On failure the placeholder stays.
                Log.mainLog.warn("image load failed: %s", url)
            })
        }

        private fun fetch(): Observable<Bitmap> = Observable.fromCallable {
            // Memory first, then disk or network, decoded at full size with no sampling.
            memoryCache.get(url) ?: download(url!!).let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("not an image: $url")
            }.also { memoryCache.put(url, it) }
        }
    }

    private fun cropToCircle(bitmap: Bitmap): Bitmap {
        // The output is a square of the shorter side. For example, 200x100 gives 100x100, shifted
        // by -50, 0 so the middle is kept.
        val size = Math.min(bitmap.width, bitmap.height)
        // ARGB_8888 keeps the corners outside the circle transparent.
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(Matrix().apply { setTranslate(-(bitmap.width - size) / 2f, -(bitmap.height - size) / 2f) })
        }
        Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return output
    }
}
