/*
 * Wraps one lazily built Retrofit service (FlapNetwork) whose OkHttp client runs three
 * interceptors in order: app, device and locale query parameters, then user identifiers and
 * "{uid}" path filling, then recording the final URL for crash info. Each public function calls
 * that service, moves the call onto the IO scheduler and then post-processes the reply: parsing
 * streamed JSON, updating FeedItem commentary or liked state, section metadata and usage events.
 * Some functions observe on the main thread and bind to an activity lifecycle, while
 * fetchRemoteFile uses its own client without the user interceptor, so it sends no user
 * identifiers.
 */
package flipboard.service

import android.graphics.BitmapFactory
import android.util.Pair
import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.io.NetworkManager
import flipboard.json.JsonConverter
import flipboard.json.JsonSerializationWrapper
import flipboard.json.toList
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.flapresponse.CommentaryObject
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.settings.Facebook
import flipboard.toolbox.Format
import flipboard.toolbox.HttpUtil
import flipboard.toolbox.isNotNullOrEmpty
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.OneByOne
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.FlipboardUtil
import flipboard.util.ImageToUpload
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit
import android.support.v4.util.ArrayMap

object FlapClient {
    /**
     * The lambda refers to interceptors declared below it, which works because lazy runs the body
     * only on the first read of client, after the object has initialized them. Adding to a builder
     * made from NetworkManager.client leaves the shared client's own interceptor list unchanged.
     */
    private val clientLazy = lazy {
        val httpClient = NetworkManager.client.newBuilder()
        val interceptors = httpClient.interceptors()

        interceptors.run {
            // Order matters: interceptors run in the order added, so CRASH_LOGGER sees the URL
            // after both providers have added their parameters.
            add(ANONYMOUS_DATA_PROVIDER)
            add(USER_DATA_PROVIDER)
            add(CRASH_LOGGER)
        }

        createRetrofitBuilder(httpClient.build())
                .build()
                .create(FlapNetwork::class.java)
    }

    // Adds app, device and locale query parameters to every request.
    private val ANONYMOUS_DATA_PROVIDER = Interceptor { chain ->
        var url = chain.request().url()
        // ver, device, locale_cg and screensize are always appended, but locale and lang only when
        // the request does not already carry them, so a caller's own values win. For example, a
        // default locale printing as "en_US" gives locale "en_US", and lang comes from
        // resolveLanguage("en", "en_US").
        url = url.newBuilder().run {
            addQueryParameter("ver", FlipboardApplication.instance.appVersion)
            addQueryParameter("device", FlipboardApplication.instance.deviceClass)
            val locale = Locale.getDefault()
            val langLocale = locale.toString()
            if (url.queryParameter("locale") == null) {
                addQueryParameter("locale", langLocale)
            }
            if (url.queryParameter("lang") == null) {
                val lang = locale.language
                addQueryParameter("lang", FlipboardManager.resolveLanguage(lang, langLocale))
            }
            // Uses the stored content guide locale, falling back to the device locale string when
            // none is saved.
            val cgLocale = FlipboardManager.instance.settingsPreferences.getString("content_guide_locale", langLocale)
            addQueryParameter("locale_cg", cgLocale)
            val screenInches = FlipboardApplication.instance.screenInches
            addQueryParameter("screensize", Format.format("%.1f", screenInches))
            build()
        }
        // Only the URL is replaced; method, headers and body come from the original request.
        val request = chain.request().newBuilder().url(url).build()
        chain.proceed(request)
    }

    // Adds the user identifiers and fills in a "{uid}" path segment.
    private val USER_DATA_PROVIDER = Interceptor { chain ->
        var url = chain.request().url()
        url = url.newBuilder().run {
            val uid = FlipboardManager.instance.user.uid
            // A new jobid is generated for every request that passes through this interceptor.
            addQueryParameter("jobid", NetworkManager.generateJobId())
            addQueryParameter("userid", uid)
            addQueryParameter("udid", FlipboardManager.instance.udid)
            addQueryParameter("tuuid", FlipboardManager.tuuid)
            // indexOf returns -1 when no decoded path segment equals "{uid}", and then the path is
            // left as it is.
            val uidIndex = url.pathSegments().indexOf("{uid}")
            if (uidIndex > 0) {
                setPathSegment(uidIndex, uid)
            }
            build()
        }
        val request = chain.request().newBuilder().url(url).build()
        chain.proceed(request)
    }

    /**
     * Records each outgoing URL, with every query parameter added before it in the chain, then
     * proceeds unchanged.
     */
    private val CRASH_LOGGER = Interceptor { chain ->
        val request = chain.request()
        FlipboardManager.instance.crashInfo.trackNetworkUrl(request.url().toString())
        chain.proceed(request)
    }

    @JvmStatic
    fun createRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create()).client(client)
        val customUrl = FlipboardManager.instance.settingsPreferences.getString("server_baseurl", "https://api.example")
        // HttpUrl.parse returns null for a string it cannot parse, and then the default base URL
        // is used and a toast is shown.
        val validUrl = HttpUrl.parse(customUrl) != null
        val baseUrl = if (validUrl) customUrl else "https://api.example"
        if (!validUrl) {
            Toast.makeText(FlipboardApplication.instance, "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show()
        }
        val slashSuffixedBaseUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        builder.baseUrl(slashSuffixedBaseUrl)
        builder.addConverterFactory(JsonConverter())
        return builder
    }

    @JvmStatic
    val client: FlapNetwork by clientLazy

    @JvmStatic
    fun sectionSearchByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> = client.sectionSearchByType(searchQuery, searchType).subscribeOnIo().map { body ->
        JsonSerializationWrapper.parseStream(body.byteStream(), SectionSearchResponse::class.java).toList()
    }.flatMap(OneByOne<SectionSearchResponse>()).filter(Func1<SectionSearchResponse?, Boolean> {
        // The safe-call chain gives null for a null response or null result list, and comparing
        // with true drops both, as well as empty lists.
        it?.searchResultItems?.isNotEmpty() == true
    })

    @JvmStatic
    fun uploadImage(imageToUpload: ImageToUpload): Observable<String> = Observable
            .just(imageToUpload).subscribeOnIo().flatMap { upload ->
                val file = File(upload.pathName)
                val path = file.absolutePath
                val options = BitmapFactory.Options()
                // inJustDecodeBounds makes decodeFile read only the image size without allocating
                // pixels; Android sets outWidth and outHeight to -1 when the file cannot be
                // decoded.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, options)
                val width = options.outWidth
                val height = options.outHeight
                // Falls back to "image/jpeg" when no MIME type is found for the file.
                val mimeTypeFromExtension = HttpUtil.getMimeType(file) ?: "image/jpeg"
                val requestBody = RequestBody.create(MediaType.parse(mimeTypeFromExtension), file)
                client.uploadImage(width, height, upload.fileName, requestBody)
            }.map(FlapObjectResult<String>::result)

    @JvmStatic
    fun shortenSection(activity: FlipboardActivity, sectionId: String,
                       name: String?, description: String?, inviteToContribute: Boolean): Observable<Pair<String, String>> = client.shortenSection(
            sectionId, name, description, if (inviteToContribute) "inviteToContribute" else null)
            .subscribeOnIo()
            .map { shortenSectionResponse ->
                if (!shortenSectionResponse.success) {
                    // The server's errormessage travels in the exception, but the dialog in
                    // doOnError shows only a generic error text.
                    throw RuntimeException(shortenSectionResponse.errormessage)
                }
                Pair(shortenSectionResponse.result,
                        shortenSectionResponse.getPermalink())
            }.observeOnMain().doOnError(Action1<Throwable> {
                // Runs on the main thread because it comes after observeOnMain, which the fragment
                // manager needs.
                val dialogFragment = FLAlertDialogFragment()
                dialogFragment.setTitleResource(R.string.error_label)
                dialogFragment.setMessageResource(R.string.login_common_error_natural)
                dialogFragment.show(activity.supportFragmentManager, "error")
            }).compose(activity.lifecycleProvider.bindToLifecycle<Pair<String, String>>())

    @JvmStatic
    fun shortenURL(activity: FlipboardActivity, url: String): Observable<ShortenURLResponse> = client.shortenURL(url)
            .subscribeOnIo()
            .timeout(10, TimeUnit.SECONDS).doOnError(Action1<Throwable> { })
            .doOnNext(Action1<ShortenURLResponse> { shortenURLResponse ->
                if (shortenURLResponse.success && activity != null) {
                    // Runs before observeOnMain, on the thread that delivers the response, and
                    // only for successful replies.
                    activity.putString("flipboard.extra.reference.link", shortenURLResponse.result)
                }
            }).observeOnMain().compose(activity.lifecycleProvider.bindToLifecycle<ShortenURLResponse>())

    @JvmStatic
    fun lengthenURL(url: String): Observable<LengthenURLResponse> = client.lengthenURL(url).subscribeOnIo().timeout(10, TimeUnit.SECONDS).doOnError(Action1<Throwable> { })

    @JvmStatic
    fun globalCommentary(vararg items: FeedItem): Observable<List<CommentaryResult.Item>?> {
        // With no items, one null is emitted and no request is made.
        return if (items.isEmpty()) Observable.just(null)
        else {
            // itemMap lets each returned commentary find its FeedItem by id. For example, item A
            // with id "a" and a cross-post with id "b", plus item C with id "c", give ids ["a",
            // "b", "c"]. An item without an id is skipped, but its cross-posts are still
            // requested. If no id is found at all, the request is still sent, with an empty list.
            val itemMap = ArrayMap<String, FeedItem>()
            val ids = ArrayList<String>()
            // Each item passed in is requested; cross-post ids are sent together with their item's id.
            for (i in items.indices) {
                val item = items[i]
                val id = item.itemActivityId
                id?.apply {

                    itemMap[this] = item
                    ids.add(this)
                }
                item.crossPosts?.forEach {
                    val crossId = it.itemActivityId
                    crossId?.apply {

                        itemMap[this] = it
                        ids.add(this)
                    }
                }
            }

            // Responses with success false are filtered out, so nothing is emitted for them. Each
            // returned item is matched back by id to update its FeedItem, and toList() then collects
            // the items into one list.
            return client.commentary(ids, true).subscribeOnIo().filter(Func1 { it.success }).flatMap { Observable.from(it.items) }.doOnNext(Action1<CommentaryResult.Item> { item ->
                itemMap[item.id]?.apply { setNewCommentary(item, true) }
            }).toList()
        }
    }

    /** Posts the comment [text] on [item]; the item then has its commentary with the comment in it. */
    @JvmStatic
    fun postComment(item: FeedItem, text: String): Observable<CommentaryObject> =
            client.reply(item.itemActivityId ?: "", text).subscribeOnIo().doOnNext(Action1<CommentaryObject> { response ->
                if (!response.success) throw IOException(response.errormessage)
                // Reached only for successful replies, since the throw above ends the stream with
                // an error first. A null commentaryResultItem leaves the item unchanged.
                response.commentaryResultItem?.let { item.setNewCommentary(it, true) }
            })

    @JvmStatic
    fun flagComment(section: Section, item: FeedItem, commentId: String, type: String): Observable<FlipboardBaseResponse> {
        // The item's own report section id is preferred; the section's toc remote id is used only
        // when that is null.
        val sectionId = item.sectionIdToReportWhenFlagged ?: section.tocSection.remoteid
        return client.flagComment(item.socialId, sectionId, item.sourceURL, type, commentId).subscribeOnIo()
    }

    @JvmStatic
    fun fetchRemoteFlapFile(fileName: String, headerUserAgent: String?, headerAccept: String?): Observable<retrofit2.Response<ResponseBody>> {
        var guideLanguage: String? = null
        var guideLocale: String? = null
        if ("contentGuide.json" == fileName) {
            guideLanguage = FlipboardManager.instance.settingsPreferences.getString("content_guide_language", null)
            guideLocale = FlipboardManager.instance.settingsPreferences.getString("content_guide_locale", null)
        }
        // The Retrofit Call is created when this function runs but executed later, synchronously,
        // inside map on IO. Retrofit lets one Call execute only once, so the returned Observable
        // should be subscribed once. Non-2xx replies arrive as a normal Response, so callers must
        // check the status.
        return Observable.just(
                client.fetchStaticFile(fileName, headerUserAgent, headerAccept, guideLanguage, guideLocale))
                .subscribeOnIo()
                .map { job ->
                    try {
                        // An IOException is printed and rethrown wrapped in RuntimeException,
                        // which the stream delivers as onError.
                        return@map job.execute()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        throw RuntimeException(e)
                    }
                }
                .doOnNext(Action1<retrofit2.Response<ResponseBody>> { _ -> })
    }

    @JvmStatic
    fun fetchRemoteFile(filePath: String, etag: String?, ifModifiedSince: String?): Observable<Response> {
        val builder = Request.Builder()
        if (etag != null) {
            builder.addHeader("If-None-Match", etag)
        }
        if (ifModifiedSince != null) {
            builder.addHeader("If-Modified-Since", ifModifiedSince)
        }
        val request = builder.url(filePath).build()
        // A new client is built for each call, with only the anonymous and crash interceptors, so
        // no jobid, user ids or "{uid}" filling are applied.
        val client = NetworkManager.client.newBuilder()
        val interceptors = client.interceptors()
        interceptors.add(ANONYMOUS_DATA_PROVIDER)
        interceptors.add(CRASH_LOGGER)
        val call = client.build().newCall(request)
        return Observable.just(call)
                .subscribeOnIo()
                .map { job ->
                    try {
                        return@map job.execute()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        throw RuntimeException(e)
                    }
                }
    }

    @JvmStatic
    fun fetchBoardInfo(section: Section): Observable<BoardsResponse> = client.getBoardInfo(section.sectionId).doOnNext(Action1<BoardsResponse> { boardsResponse ->
        val meta = section.meta2
        // first() throws on an empty results list, which ends the stream with an error. A null
        // root topic clears meta.rootTopic.
        val rootTopicRemoteId = boardsResponse.results.first().rootTopic?.remoteid
        // The meta is changed and notifyMetaModified called only when the root topic actually
        // differs, so repeated fetches send no extra notifications.
        if (rootTopicRemoteId != meta.rootTopic) {
            meta.rootTopic = rootTopicRemoteId
            section.notifyMetaModified()
        }
    })

    @JvmStatic
    fun getAllBoards(): Observable<BoardsResponse> = client.getAllBoards().doOnNext(Action1<BoardsResponse> { boardsResponse ->
        for (data in boardsResponse.results) {
            // The safe call on boardId is true for both null and empty, since null != false. Such
            // boards, and those with an empty remoteid, are reported with their JSON and skipped.
            if (data.remoteid.isEmpty() || data.boardId?.isEmpty() != false) {
                val e = IllegalStateException("board remoteid or boardId should not be null or empty")
                FlipboardUtil.reportError(e, JsonSerializationWrapper.toJson(data))
                continue
            }
            var section = FlipboardManager.instance.user.findSection(data.remoteid)
            if (section == null) {
                // A board with no matching user section gets a new Section only for this update;
                // this method does not add it to the user.
                section = Section(data.remoteid, Section.DEFAULT_TYPE, data.title, data.service, null, false)
            }
            val meta = section.meta2
            val rootTopicRemoteId = data.rootTopic?.remoteid
            if (rootTopicRemoteId != meta.rootTopic) {
                meta.rootTopic = rootTopicRemoteId
                section.notifyMetaModified()
            }
        }
    })

    @JvmStatic
    fun toggleLikeOnFlipboard(contentItem: FeedItem, itemForLikes: FeedItem, section: Section,
                              flipboardSocialId: String, shouldLike: Boolean, navFrom: String): Observable<FlapObjectResult<Any>> {
        val userState = FlipboardManager.instance.user
        val facebookAccount = userState.getAccount("facebook")

        var implicitShareServiceId: String? = null
        // Implicit sharing to facebook happens only when the setting is on, the item's service is
        // "flipboard", the user is not read-only, a facebook account exists and the magazine is
        // public.
        if (Facebook.implicit_share_facebook && "flipboard" == itemForLikes.service && !userState.isReadOnly() &&
                facebookAccount != null && section.meta2.magazineVisibility ===
                Section.MagazineVisibility.publicMagazine) {
            implicitShareServiceId = "facebook"
        }
        itemForLikes.setLiked(shouldLike)
        return (if (shouldLike) client.likeItem(flipboardSocialId, implicitShareServiceId)
        else client.unlikeItem(flipboardSocialId, implicitShareServiceId)).subscribeOnIo().doOnNext(Action1<FlapObjectResult<Any>> { socialResponse ->
            if (!socialResponse.success || socialResponse.code != 200) {
                // Success false or any code other than 200 counts as a failure, which takes the
                // stream to doOnError and reverts the like.
                throw IOException(socialResponse.errormessage)
            }
            UsageHelper.createUsageEvent(UsageEvent.EventCategory.item,
                    if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                    section, contentItem, itemForLikes.service).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
            val adMetricValues = contentItem.adMetricValues
            if (shouldLike && adMetricValues != null) {
                // Ad like metrics are logged only when liking, never when unliking.
                FLAdManager.logAdMetric(adMetricValues.like)
            }
            FlipboardManager.instance.user.onLikeToggled(shouldLike)
            section.setChanged(true)
            FlipboardManager.instance.post(Runnable { })
        }).doOnError(Action1<Throwable> { _ ->
            itemForLikes.setLiked(!shouldLike)
        })
    }

    @JvmStatic
    fun getRelatedStories(item: FeedItem, delayer: Observable<*>): Observable<FeedItem> {
        // Without a more-stories link, the stream completes empty and no request is made.
        val feedSectionLink = item.moreStoriesSectionLink ?: return Observable.empty()
        // Only groups with a non-empty item list pass. Each is emitted once for every emission of
        // delayer, so a delayer emitting twice repeats the group, and one that completes without
        // emitting drops it.
        return client.getRelatedStories(feedSectionLink.remoteid).subscribeOnIo().flatMap { responseBody ->
            Observable.from(JsonSerializationWrapper.parseStream(responseBody.byteStream(), FeedItem::class.java).toList())
        }.filter(Func1<FeedItem, Boolean> { fl ->
            fl.isGroup && fl.items.isNotNullOrEmpty()
        }).flatMap { fl ->
            delayer.map { fl }
        }
    }


}
