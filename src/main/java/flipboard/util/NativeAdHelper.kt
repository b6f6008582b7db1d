package flipboard.util

import android.os.SystemClock
import android.text.TextUtils
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import flipboard.app.FlipboardApplication
import flipboard.gui.section.groupImageAlbums
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FLAdManager
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.OneByOne
import flipboard.toolbox.subscribeOnIo
import java.io.IOException
import rx.Observable
import rx.subjects.ReplaySubject
import rx.subjects.SerializedSubject

object NativeAdHelper {
    /**
     * If the ad's item is a storyboard, groups the item's image albums.
     */
    fun ensureStoryboard(ad: Ad): Ad {
        if (ad.item != null && ad.item!!.isStoryBoard) {
            ad.item!!.groupImageAlbums()
        }
        return ad
    }

    /**
     * When we get an ad from facebook,
     * process a fully-formed FeedItem with the content
     * and a wrapped modified version with the type and refersTo
     * which points to the content item
     */
    fun facebookAdToFeedItem(facebookAd: NativeAd, flintAd: Ad): FeedItem {
        // The title, excerpt, author, call-to-action text and image are read only when
        // facebookAd.isAdLoaded is true. When it is false the image is null and the image line below
        // throws.
        val facebookAdImage: NativeAd.Image? = if (facebookAd.isAdLoaded) facebookAd.adCoverImage else null
        val ret = FeedItem()
        // The content item and its wrapper get different ids built from the same Facebook value,
        // so the two never share an id.
        ret.id = "synthetic-facebook-ad-post" + facebookAd.id
        ret.type = "post"
        ret.title = if (facebookAd.isAdLoaded) facebookAd.adTitle else null
        ret.strippedExcerptText = if (facebookAd.isAdLoaded) facebookAd.adBody else null
        ret.authorDisplayName = if (facebookAd.isAdLoaded) facebookAd.adSocialContext else null
        ret.callToActionText = if (facebookAd.isAdLoaded) facebookAd.adCallToAction else null
        val flintImage = Image(url = facebookAdImage!!.url)
        flintImage.original_width = facebookAdImage.width
        flintImage.original_height = facebookAdImage.height
        ret.canShareLink = false
        ret.canShare = false
        ret.canLike = false
        ret.isCanReply = false
        ret.isHideCaretIcon = true
        ret.image = flintImage
        ret.flintAd = flintAd

        // The wrapper points at the content item through refersTo and carries both ad objects, so
        // clicks and tracking can reach the Facebook ad and the flint ad.
        val wrapper = FeedItem()
        wrapper.type = FeedItem.TYPE_NATIVE_AD
        wrapper.refersTo = ret
        wrapper.id = "ad-" + facebookAd.id
        wrapper.facebookNativeAd = facebookAd
        wrapper.flintAd = flintAd
        return wrapper
    }

    /**
     * Copies the DFP ad's click url and images into the flint ad's assets,
     * dropping the assets that have no image.
     */
    fun bindDfpAd(dfpAd: NativeCustomTemplateAd, ad: Ad): Ad {
        var overAllClickValue: String? = null
        val overallClickUrl = dfpAd.getText("click_url")?.toString()
        for (asset in ad.assets) {
            // Copy the captured asset drawables into the asset
            val image = dfpAd.getImage(asset.dfp_asset_id)
            asset.drawable = image?.drawable

            // Put the dfp click url into each hot spot
            for (spot in asset.hot_spots) {
                spot.click_url = overallClickUrl
                // Only the first non-empty click value among all hot spots is kept, and it serves
                // as a fallback for the static asset below.
                if (overAllClickValue == null && !TextUtils.isEmpty(spot.click_value)) {
                    overAllClickValue = spot.click_value
                }
            }
        }

        // Remove any assets without a drawable
        ad.assets = ad.assets.filter { it.drawable != null }

        // If no asset has an image,
        // see if the ad has the default static image asset,
        // and if so, assign it to a hot_spot for click-tracking.
        if (ad.assets.isEmpty()) {
            val staticDrawable = dfpAd.getImage(dfpAssetId)?.drawable
            if (staticDrawable != null) {
                val staticAsset = Ad.Asset()
                staticAsset.drawable = staticDrawable
                staticAsset.width = staticDrawable.intrinsicWidth
                staticAsset.height = staticDrawable.intrinsicHeight
                staticAsset.dfp_asset_id = dfpAssetId
                val hotSpot = Ad.HotSpot()
                hotSpot.width = staticDrawable.intrinsicWidth
                hotSpot.height = staticDrawable.intrinsicHeight
                // The ad's own click value takes precedence over the one gathered from the hot
                // spots.
                hotSpot.click_value = if (ad.click_value != null) ad.click_value else overAllClickValue
                hotSpot.click_url = overallClickUrl
                staticAsset.hot_spots = listOf(hotSpot)
                staticAsset.allowLetterbox = true
                ad.assets = listOf(staticAsset)
            }
        }
        // The ad is still empty when no asset had a drawable and there is no static image. The
        // error is thrown here, and handleDfpAd turns it into onError.
        if (ad.assets.isEmpty()) {
            throw IllegalArgumentException("None of the assets in the ad were valid")
        }

        // Keep the DFP ad on the flint ad
        ad.dfpAd = dfpAd

        return ad
    }

    /**
     * Runs each of the ads through the network step and returns the highest
     * priority one: real ads before no-ads, then in the order they are listed.
     */
    fun handleNetworkAd(ads: List<Ad>): Observable<Ad> {
        // A DFP ad without a template id is dropped here; if no ad is left the sorted list is
        // empty and the final map over the first element fails.
        val filteredObs: Observable<Ad> = Observable.just(ads)
            .concatMap(OneByOne())
            .subscribeOnIo()
            .filter { ad: Ad -> ad.dfp_unit_id == null || ad.dfp_template_id != null }
            .observeOnMain()
            // The network step: a DFP or Facebook ad is loaded from its network, and one that
            // does not load (no fill) is left out; the ad server's own ads are wrapped as they are.
            .concatMap { ad: Ad ->
                when {
                    ad.dfp_unit_id != null -> handleDfpAd(ad).onErrorResumeNext(Observable.empty())
                    ad.placement_id != null -> handleFacebookAd(ad).onErrorResumeNext(Observable.empty())
                    else -> Observable.just(ensureStoryboard(ad).apply { wrapNativeAdItem(this) })
                }
            }
        return filteredObs
            .toSortedList { ad1: Any, ad2: Any -> // compare by the priority order in the original request
                if ((ad1 as Ad).isNoAd) {
                    if (!(ad2 as Ad).isNoAd) {
                        // if the priority ad is no ad but the 2nd one isn't, sort 2nd one first so you get down to the 2nd one
                        1
                    } else {
                        // if the priority ad is no ad and the second one is no ad, sort based on arrangement
                        ads.indexOf(ad1) - ads.indexOf(ad2)
                    }
                } else if ((ad2 as Ad).isNoAd) {
                    // if the priority ad is an actual ad but the 2nd one is no ad, sort the priority ad first
                    -1
                } else {
                    // if neither are null ads, sort based on arrangement
                    ads.indexOf(ad1) - ads.indexOf(ad2)
                }
            }
            .map { ads -> ads[0] }
    }

    fun handleDfpAd(ad: Ad): Observable<Ad> {
        FlipboardUtil.trace("NativeAdHelper:handleDFPAd")
        // Load the Google DFP native custom template ad
        val subject = ReplaySubject.create<Ad>()
        val sub = SerializedSubject(subject)

        val context = FlipboardApplication.instance
        val adLoader = AdLoader.Builder(context, ad.dfp_unit_id)
            .forCustomTemplateAd(ad.dfp_template_id, { dfpAd ->
                try {
                    val flintAd = bindDfpAd(dfpAd, ad)
                    // Binding runs first so the assets are in place before the item is wrapped and
                    // emitted.
                    wrapNativeAdItem(flintAd)
                    sub.onNext(flintAd)
                    sub.onCompleted()
                } catch (e: Exception) {
                    sub.onError(e)
                }
            }, { _, _ -> })
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    FLAdManager.log.info("onAdFailedToLoad (%s)", errorCode)
                    sub.onError(IOException("Google error code " + errorCode))
                    // This onCompleted comes after onError, which already ended the stream, so it
                    // has no further effect.
                    sub.onCompleted()
                }
            })
            .build()

        // Start the DFP ad loading
        FLAdManager.log.debug("Loading DFP ad")
        adLoader.loadAd(PublisherAdRequest.Builder()
            .build())
        return sub
    }

    fun handleFacebookAd(flintAd: Ad): Observable<Ad> {
        val faceBookToken = flintAd.placement_id
        // elapsedRealtime is monotonic, so changes to the wall clock cannot shorten or lengthen
        // the throttle.
        val now = SystemClock.elapsedRealtime()
        var nativeFacebookAd: NativeAd? = null
        // Facebook requests are throttled. A call within minFacebookRequestInterval of the last
        // request creates no ad and fails at once. The time stamp is recorded before the load, so
        // a failed load still counts toward the interval.
        if (now - lastFacebookRequestTime > minFacebookRequestInterval) {
            lastFacebookRequestTime = now
            nativeFacebookAd = NativeAd(FlipboardApplication.instance, faceBookToken)
        } else {
            FLAdManager.log.info("not enough time has passed to request a native facebook ad")
        }

        val subject = ReplaySubject.create<Ad>()
        val out = SerializedSubject<Ad, Ad>(subject)

        if (nativeFacebookAd != null) {
            val facebookAd = nativeFacebookAd
            facebookAd.setAdListener(object : com.facebook.ads.AdListener {
                override fun onError(ad: com.facebook.ads.Ad, error: AdError?) {
                    val errorString = error?.let {
                        Format.format("Facebook error %s (%s)", it.errorMessage, it.errorCode)
                    } ?: "Facebook error, error object is null"
                    out.onError(IOException(errorString))
                }

                override fun onAdLoaded(ad: com.facebook.ads.Ad) {
                    FLAdManager.log.info("native facebook ad loaded")
                    // The ad's item is replaced with the wrapper item built from the loaded
                    // Facebook content, and then the flint ad is emitted.
                    flintAd.item = facebookAdToFeedItem(facebookAd, flintAd)
                    out.onNext(flintAd)
                    out.onCompleted()
                }

                override fun onAdClicked(ad: com.facebook.ads.Ad) {
                    // Clicks are tracked with the flint ad's click value and URLs, not with
                    // anything from Facebook.
                    FLAdManager.trackAdClick(flintAd.click_value, flintAd.click_tracking_urls)
                    FLAdManager.log.info("native facebook ad clicked")
                }
            })
            FLAdManager.log.info("requesting native facebook ad")
            facebookAd.loadAd()
        } else {
            out.onError(RuntimeException("No Facebook native ad object"))
        }
        return out
    }

    fun wrapNativeAdItem(ad: Ad) {
        val item = ad.item ?: return
        item.flintAd = ad
        // Group items are not wrapped. Only their children get the flint ad attached.
        if (item.isGroup) {
            item.items?.forEach { it.flintAd = ad }
        } else if (!item.isVideoAd) {
            // Wrap the content item in a native ad item that refers to it
            item.isHideCaretIcon = true
            val wrapper = FeedItem()
            wrapper.type = FeedItem.TYPE_NATIVE_AD
            wrapper.refersTo = item
            wrapper.id = item.id
            wrapper.flintAd = ad
            ad.item = wrapper
        }
    }
}
