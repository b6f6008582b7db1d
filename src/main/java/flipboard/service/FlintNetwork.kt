/*
 * Declares the ad server's endpoints as a Retrofit interface: each method turns its arguments into
 * query parameters of a GET or POST and returns an rx Observable that emits the server's
 * FlintObject answer. Retrofit leaves out a query parameter whose argument is null, and writes a
 * list such as groups as one repeated parameter for each element.
 */
package flipboard.service

import flipboard.model.FlintObject
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable

/**
 * The ad server API. FlintClient's interceptor adds the device, user and advertising id
 * parameters.
 */
interface FlintNetwork {
    /** Asks for the next ad; an impression of the previous one can be reported with it. */
    @GET("/v1/ads/query")
    fun adQuery(@Query("section_id") sectionId: String?, @Query("partner_id") partnerId: String?,
                @Query("groups") groups: List<String>?, @Query("page_index") pageIndex: Int,
                @Query("ad_override") adOverride: String?, @Query("order_override") orderOverride: String?,
                @Query("impression_value") impressionValue: String?, @Query("impression_event") event: String?,
                @Query("impression_time") time: Long?, @Query("pages_since_last_ad") pagesShown: Int?,
                @Query("remoteid") remoteId: String?, @Query("net_type") netType: String?,
                @Query("net_subtype") netSubType: Int, @Query("top_topic") topTopic: String?,
                @Query("no_frequency_cap") noFrequencyCap: Boolean?, @Query("update_cover") updateCover: Boolean?): Observable<FlintObject>

    /**
     * Reports an impression without asking for an ad. The time is always sent, while a null value
     * or event is left out of the request.
     */
    @POST("/v1/ads/impression")
    fun adImpression(@Query("impression_value") impressionValue: String?, @Query("impression_event") event: String?,
                     @Query("impression_time") time: Long): Observable<FlintObject>

    /**
     * Sends one metric with its value and time; a null count is left out of the request.
     */
    @POST("/v1/ads/metric")
    fun adMetric(@Query("metric") metric: String, @Query("value") value: Long, @Query("time") time: Long,
                 @Query("count") count: Int?): Observable<FlintObject>

    /**
     * Reports a click. Both arguments are non-null, so both parameters are always sent.
     */
    @POST("/v1/ads/click")
    fun adClick(@Query("click_value") clickValue: String, @Query("click_time") time: Long): Observable<FlintObject>
}
