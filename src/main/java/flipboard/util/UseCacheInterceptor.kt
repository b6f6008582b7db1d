package flipboard.util

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * Lets a request be answered from the disk cache whatever the age of the cached response, so a
 * URL that was fetched once is not fetched again; a cache-only request is left as it is.
 */
class UseCacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // A maxStale of Int.MAX_VALUE seconds accepts a cached response of any age. An
        // only-if-cached request keeps its own cache control.
        val request = if (chain.request().cacheControl().onlyIfCached()) chain.request() else chain.request().newBuilder()
                .cacheControl(CacheControl.Builder().maxStale(Int.MAX_VALUE, TimeUnit.SECONDS).build())
                .build()
        return chain.proceed(request)
    }
}
