/*
 * Helpers that connect outside requests to sections, using the externalLibraryFeeds.json remote
 * file as a map from category, country and content type to section id. getSectionId does that
 * lookup. handleLibraryUrl parses the string arguments, looks up the section and opens the item's
 * detail screen.
 */
package flipboard.remoteservice;

import android.content.Context;
import android.content.Intent;

import flipboard.json.JsonSerializationWrapper;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteWatchedFile;
import flipboard.toolbox.JavaUtil;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;

import java.util.Locale;
import java.util.Map;

/**
 * Combination of utils belonging to remoteservice such as FlipLib or
 * FLFeedItemContentProvider.
 */

public class RemoteServiceUtil {

    /**
     * Returns null when the category is null or empty, the locale is null, the local file does not
     * exist or has no bytes, or the key is not found. contentType is used without a null check.
     */
    public static String getSectionId(String category, Locale locale, FLFeedItemContentProvider.ContentType contentType) {
        String result = null;
        if (category == null || category.length() == 0 || locale == null) {
            Log.logFlipApi(Log.Level.ERROR, "Get section id null. Either categoryId is null/empty or locale is none");
            return result;
        }
        RemoteWatchedFile watchedFile = FlipboardManager.instance.getRemoteWatchedFile("externalLibraryFeeds.json");
        if (!watchedFile.localFile().exists()) {
            Log.logFlipApi(Log.Level.ERROR, "Get section id null. WatchFile not ready");
        } else {
            byte[] bytes = watchedFile.readBytes();
            if (bytes != null) {
                // The file is read and parsed again on each call, as a JSON object whose keys and
                // values are strings.
                @SuppressWarnings("unchecked") Map<String, String> data = JsonSerializationWrapper.fromJson(bytes, Map.class);
                String localeCountryString = locale.getCountry().toLowerCase(Locale.US);
                // A locale without a country falls back to "unknown".
                if (localeCountryString.length() == 0) {
                    localeCountryString = "unknown";
                }
                // For example, category "tech" with Locale("en", "US") and AUDIO gives
                // "tech_us_audio", and Locale("en", "") gives "tech_unknown_audio". This differs
                // from MessengerService's responseKey, which keeps the original case.
                final String key =
                        category + "_" + localeCountryString + "_" + contentType.toString().toLowerCase(Locale.US);
                result = JavaUtil.getString(data, key);
                Log.logFlipApi(Log.Level.DEBUG, "Found section for API lib [Key: %s] [result: %s]", key, result);
            } else {
                Log.logFlipApi(Log.Level.ERROR, "Feeds file was supposed to be ready, but it had no data");
            }
        }
        return result;
    }

    /**
     * Returns true only when a section was found and the detail activity was started; any other
     * path returns false.
     */
    public static boolean handleLibraryUrl(Context context, String category, String locale, String contentType, String itemId) {
        Log.logFlipApi(Log.Level.DEBUG, "Handle url from fliplib showLibraryItem  [category: %s]  [contentType: %s]  [locale: %s]  [itemId: %s]",
                                                category,                             contentType,                   locale,             itemId);

        boolean success;
        if (category == null || locale == null || contentType == null || itemId == null) {
            Log.logFlipApi(Log.Level.WARN, "Can't open item, parameters are not valid: category: %s, locale: %s, contentType: %s, itemId: %s", category, locale, contentType, itemId);
            success = false;
        } else {
            try {
                // The locale must look like "en_US", which gives Locale("en", "US"). A value such
                // as "en" has no second part, throws ArrayIndexOutOfBoundsException and is caught.
                // Parts after the second are ignored.
                String[] splitLocale = locale.split("_");
                Locale theLocale = new Locale(splitLocale[0], splitLocale[1]);
                // valueOf is case-sensitive, and an unknown name throws IllegalArgumentException,
                // which is caught below.
                FLFeedItemContentProvider.ContentType type = FLFeedItemContentProvider.ContentType.valueOf(contentType);
                String sectionId = getSectionId(category, theLocale, type);
                Log.logFlipApi(Log.Level.DEBUG, "Handle url from fliplib get section [sectionId %s]  [itemId: %s]", sectionId, itemId);
                if (sectionId != null) {
                    Intent intent = ActivityUtil.createDetailIntent(context, itemId, sectionId, false, false, "flipboard_data_lib");
                    context.startActivity(intent);
                    success = true;
                }
                else
                {
                    Log.logFlipApi(Log.Level.WARN, "Could not find the feed this item belongs to. The parameters are invalid or there is a " +
                            "configuration issue on the Flipboard servers. category: %s, locale: %s, contentType: %s, itemId: %s", category, locale, contentType, itemId);
                    success = false;
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                Log.logFlipApi(Log.Level.WARN, "Can't open item, not a valid ContentType: %s or Locale: %s", contentType, locale);
                success = false;
            }

        }

        return success;
    }
}
