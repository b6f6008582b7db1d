package flipboard.service

import flipboard.model.BoardsResponse
import flipboard.model.flapresponse.CreateBoardResponse
import flipboard.model.CommentaryResult
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.SearchResultStream
import flipboard.model.flapresponse.FeedResponse
import flipboard.model.UserInfo
import flipboard.model.UserListResult
import flipboard.model.flapresponse.CommentaryObject
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.ShortenURLResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import rx.Observable

/**
 * The app's server API. FlapClient's interceptors add the common query parameters and replace
 * the "{uid}" path segment with the current user's id.
 */
interface FlapNetwork {
    /** A stream of SectionSearchResponse objects, one per result category. */
    @GET("/v1/users/{uid}/search")
    fun sectionSearchByType(@Query("q") query: String, @Query("type") searchType: String): Observable<ResponseBody>

    /**
     * Upload the image as the request body. Width and height are sent as query parameters next to
     * it, and a null fileName leaves its parameter out.
     */
    @POST("/v1/users/{uid}/uploadImage")
    fun uploadImage(@Query("width") width: Int, @Query("height") height: Int, @Query("filename") fileName: String?,
                    @Body image: RequestBody): Observable<FlapObjectResult<String>>

    /**
     * Null title, description or event are left out of the query.
     */
    @GET("/v1/users/{uid}/shortenSection")
    fun shortenSection(@Query("sectionid") sectionId: String, @Query("title") name: String?,
                       @Query("description") description: String?, @Query("event") event: String?): Observable<ShortenURLResponse>

    /**
     * With a null itemId no "oid" is sent. sendMagazineItem relies on this when it has no item.
     */
    @GET("/v1/users/{uid}/sendToMagazine")
    fun sendToMagazine(@Query("target") target: String?, @Query("oid") itemId: String?): Observable<FlapObjectResult<Map<String, Any>>>

    /**
     * Unlike sendToMagazine, the target must be given here.
     */
    @GET("/v1/users/{uid}/removeFromMagazine")
    fun removeFromMagazine(@Query("target") target: String, @Query("oid") itemId: String?): Observable<FlapObjectResult<Map<String, Any>>>

    /**
     * Answers in the same shape as sendToMagazine, so magazineRequest can handle all three calls.
     */
    @GET("/v1/users/{uid}/destroyMagazine")
    fun destroyMagazine(@Query("target") target: String): Observable<FlapObjectResult<Map<String, Any>>>

    /**
     * Answers in the same shape as shortenSection.
     */
    @GET("/v1/users/{uid}/shorten")
    fun shortenURL(@Query("url") url: String): Observable<ShortenURLResponse>

    @GET("/v1/users/{uid}/lengthen")
    fun lengthenURL(@Query("url") url: String): Observable<LengthenURLResponse>

    /**
     * Retrofit repeats "oid" once for each id in the list. The flag is sent as "true" or "false".
     */
    @GET("/v1/users/{uid}/commentary")
    fun commentary(@Query("oid") ids: List<String>, @Query("global") global: Boolean): Observable<CommentaryResult>

    /**
     * The comment type and id are required; the item, section and URL are optional context.
     */
    @POST("/v1/users/{uid}/flagComment")
    fun flagComment(@Query("oid") socialId: String?, @Query("section") sectionId: String?, @Query("url") sourceUrl: String?,
                    @Query("type") type: String, @Query("commentid") commentId: String): Observable<FlipboardBaseResponse>

    /**
     * This path has no "{uid}" segment. The file name is URL-encoded as one path segment. It
     * returns a Call, not an Observable, so nothing is sent until it is executed or enqueued. Null
     * headers and query values are left out.
     */
    @GET("/v1/static/{name}")
    fun fetchStaticFile(@Path("name") fileName: String, @Header("User-Agent") userAgent: String?, @Header("Accept") accept: String?,
                        @Query("lang") language: String?, @Query("locale") locale: String?): Call<ResponseBody>

    /**
     * A null boardId sends no "boardIds".
     */
    @GET("/v1/users/{uid}/boardInfo")
    fun getBoardInfo(@Query("boardIds") boardId: String?): Observable<BoardsResponse>

    @GET("/v1/users/{uid}/boards")
    fun getAllBoards(): Observable<BoardsResponse>

    /**
     * A null serviceId leaves it to the server to pick the service.
     */
    @POST("/v1/users/{uid}/like")
    fun likeItem(@Query("oid") socialId: String, @Query("serviceId") shareServiceId: String?): Observable<FlapObjectResult<Any>>

    @POST("/v1/users/{uid}/unlike")
    fun unlikeItem(@Query("oid") socialId: String, @Query("serviceId") shareServiceId: String?): Observable<FlapObjectResult<Any>>

    /** A stream of FeedItem objects from the given section. */
    @GET("/v1/users/{uid}/relatedStories")
    fun getRelatedStories(@Query("sectionid") sectionId: String): Observable<ResponseBody>

    /** A page of a section's items: the first page without a pageKey; [params]: more parameters, such as another app's. */
    @GET("/v1/users/{uid}/updateFeed")
    fun updateFeed(@Query("sections") sectionId: String, @Query("pageKey") pageKey: String?, @QueryMap params: Map<String, String>): Observable<FeedResponse>

    /**
     * Each id becomes its own "oid" parameter. The answer is left as a raw map.
     */
    @POST("/v1/users/{uid}/read")
    fun markRead(@Query("oid") itemIds: List<String>, @Query("section") sectionId: String): Observable<Map<String, Any>>

    /**
     * The credentials travel as query parameters. The service names the account type being
     * created.
     */
    @POST("/v1/users/{uid}/createAccount")
    fun createAccount(@Query("username") username: String, @Query("password") password: String, @Query("realName") displayName: String?,
                      @Query("image") image: String?, @Query("email") email: String?, @Query("service") service: String): Observable<UserInfo>

    @POST("/v1/users/{uid}/login")
    fun login(@Query("username") username: String, @Query("password") password: String): Observable<UserInfo>

    /**
     * The service is required. A null token or providerId is left out of the query.
     */
    @POST("/v1/users/{uid}/loginWithSsoToken")
    fun loginWithSsoToken(@Query("service") service: String, @Query("token") token: String?, @Query("providerId") providerId: String?): Observable<UserInfo>

    /**
     * Same parameters as loginWithSsoToken.
     */
    @POST("/v1/users/{uid}/connectWithSsoToken")
    fun connectWithSsoToken(@Query("service") service: String, @Query("token") token: String?, @Query("providerId") providerId: String?): Observable<UserInfo>

    @GET("/v1/users/{uid}/userInfo")
    fun userInfo(): Observable<UserInfo>

    /**
     * A null name or description is left out, so only the given field is sent.
     */
    @POST("/v1/users/{uid}/updateProfile")
    fun updateUserProfile(@Query("name") name: String?, @Query("description") description: String?): Observable<UserInfo>

    /** A page of the followers of the user [userId]; the first page without a pageKey. */
    @GET("/v1/users/{uid}/followers")
    fun getFollowers(@Query("userid") userId: String, @Query("pageKey") pageKey: String?): Observable<UserListResult>

    /** Adds the comment [text] to the item with the activity id [oid]. */
    @POST("/v1/users/{uid}/reply")
    fun reply(@Query("oid") oid: String, @Query("text") text: String): Observable<CommentaryObject>

    @GET("/v1/users/{uid}/apiClient")
    fun apiClient(): Observable<Map<String, Any>>

    /**
     * With a null clientId no "client_id" is sent.
     */
    @POST("/v1/users/{uid}/apiToken")
    fun apiToken(@Query("client_id") clientId: String?): Observable<Map<String, Any>>

    /** A full search: the results by category, each with the id of its further results when it has more. */
    @GET("/v1/users/{uid}/sectionSearch")
    fun sectionSearch(@Query("q") query: String): Observable<SearchResultStream>
    /** Posts the page at [url] with [message] to each target (a magazine's target); the result is the new item's id. */
    @POST("/v1/users/{uid}/compose")
    fun compose(@Query("message") message: String?, @Query("service") service: String?, @Query("url") url: String?,
                @Query("sectionid") sectionId: String?, @Query("target") targets: List<String>): Observable<FlapObjectResult<String>>

    /** The same, with the users the [message] mentions (each sent as its user name). */
    @POST("/v1/users/{uid}/compose")
    fun compose(@Query("message") message: String?, @Query("service") service: String?, @Query("url") url: String?,
                @Query("sectionid") sectionId: String?, @Query("target") targets: List<String>,
                @Query("mention") mentions: List<flipboard.model.MentionLink>): Observable<FlapObjectResult<String>>

    /** Makes a magazine of the user's; the answer's "magazine" is the new magazine. */
    @POST("/v1/users/{uid}/createMagazine")
    fun createMagazine(@Query("title") title: String?, @Query("description") description: String?,
                       @Query("magazineVisibility") visibility: String?, @Query("imageURL") imageUrl: String?): Observable<Map<String, Any>>

    /** Moves the user's magazine [target] to just after the magazine [afterTarget]; to the front with none. */
    @POST("/v1/users/{uid}/moveMagazine")
    fun moveMagazine(@Query("target") target: String?, @Query("after") afterTarget: String?): Observable<FlipboardBaseResponse>

    /** Keeps the section [sectionId] out of the board [boardId] at its [version]; the answer is the board as it is now. */
    @POST("/v1/users/{uid}/updateBoard")
    fun updateBoardAddExclusion(@Query("boardId") boardId: String?, @Query("exclude") sectionId: String,
                                @Query("version") version: Int): Observable<BoardsResponse>

    /** The section's side panels (a profile's counts). */
    @GET("/v1/users/{uid}/sectionSidebar")
    fun sectionSidebar(@Query("sections") sectionId: String): Observable<flipboard.model.SidebarGroupsResponse>

    /** Reports the section as inappropriate. */
    @POST("/v1/users/{uid}/flagSection")
    fun flagSection(@Query("section") sectionId: String): Observable<FlipboardBaseResponse>

    /**
     * Follow and unfollow take the same section id and answer in the same shape.
     */
    @POST("/v1/users/{uid}/follow")
    fun follow(@Query("sectionid") sectionId: String): Observable<FlapObjectResult<Any>>

    @POST("/v1/users/{uid}/unfollow")
    fun unfollow(@Query("sectionid") sectionId: String): Observable<FlapObjectResult<Any>>

    /** The user's sections in a new order: their ids, comma-separated. */
    @POST("/v1/users/{uid}/reorderSections")
    fun reorderSections(@Query("sections") sectionIds: String): Observable<FlipboardBaseResponse>

    /** A board named [title] on the topic [topicId], made of the topics [sectionIds]. */
    @POST("/v1/users/{uid}/createBoard")
    fun createBoard(@Query("title") title: String?, @Query("topicId") topicId: String, @Query("sections") sectionIds: List<String>): Observable<CreateBoardResponse>

    /**
     * Title and description are required here. The version is the board's version, as in
     * updateBoardAddExclusion.
     */
    @POST("/v1/users/{uid}/updateBoardTitle")
    fun updateBoardTitleAndDescription(@Query("boardId") boardId: String?, @Query("title") title: String, @Query("description") description: String, @Query("version") version: Int): Observable<FlipboardBaseResponse>

    @POST("/v1/users/{uid}/deleteBoard")
    fun deleteBoard(@Query("boardId") boardId: String?): Observable<FlipboardBaseResponse>

    /** Tells the server the user wants less of [value] (a "url" domain or a "topic") in [sectionId]. */
    @POST("/v1/users/{uid}/negativePreferences")
    fun negativePreferences(@Query("type") type: String, @Query("value") value: String?, @Query("section") sectionId: String?,
                            @Query("timestamp") timestamp: Long, @Query("undo") undo: Boolean): Observable<FlapObjectResult<Any>>

    /** Reports the item [socialId] (at [url]) of [sectionId] as [type] (offensive, nsfw, offtopic, ...). */
    @POST("/v1/users/{uid}/flagItem")
    fun flagItem(@Query("oid") socialId: String?, @Query("section") sectionId: String?, @Query("url") url: String?,
                 @Query("type") type: String): Observable<FlapObjectResult<Any>>

    /** Saves the page at [url] to the user's read-later [service]. */
    @POST("/v1/users/{uid}/readLater")
    fun readLater(@Query("service") service: String, @Query("url") url: String?): Observable<FlapObjectResult<Any>>

    /** Makes the item [itemId] the cover of the magazine [target]. */
    @POST("/v1/users/{uid}/promoteToCover")
    fun promoteToCover(@Query("target") target: String, @Query("oid") itemId: String?): Observable<FlapObjectResult<String>>

    /** The people who contribute to the magazine [sectionId], as links to their profiles. */
    @GET("/v1/users/{uid}/magazineContributors")
    fun magazineContributors(@Query("sectionid") sectionId: String): Observable<flipboard.model.UserListResult>
}
