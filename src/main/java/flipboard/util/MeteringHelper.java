/*
 * Meters reads of articles from metered content services. Each service gets its own
 * SharedPreferences file, cached in servicePreferences by loadPreferences, holding a read count
 * for the current period, the period start time, and one timestamp per article keyed by its URL
 * with the scheme stripped. getAccessType decides whether an item may be opened, recordArticleRead
 * counts it once opened, and getMeteringFooter builds the count message. getItemsReadThisPeriod is
 * the only reader of the count and also resets it when the configured period has passed, so every
 * caller sees a count that has already been rolled over.
 */
package flipboard.util;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.json.JsonSerializable;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MeteringHelper {

    public static class MeteringFooter extends JsonSerializable {
        public final String meterMessage;

        public MeteringFooter(String meterMessage) {
            this.meterMessage = meterMessage;
        }

    }

    public enum ExitPath {
        signIn, cancel, readArticle, subscribe
    }

    public enum MeteringViewUsageType {
        roadblockPage, interstitialPage
    }

    /**
     * Result of getAccessType: FULL opens without counting (not metered, entitled, or read
     * recently), COUNTED means the article is new and the count is still under the limit, and NONE
     * means the limit is reached.
     */
    public enum AccessType {
        FULL, COUNTED, NONE
    }

    static Log log = Log.getLog("metering");

    /**
     * Per-service preference files keyed by content service id. The map is null until the first
     * loadPreferences call, so every reader calls loadPreferences before using it.
     */
    public static Map<String, SharedPreferences> servicePreferences;

    public static MeteringFooter getMeteringFooter(Context c, FeedItem item) {
        MeteringFooter footer = null;
        if (item.getMeteringEnabled()) {
            ConfigService configService = item.getContentConfigService();
            if (configService != null) {
                // Don't show metering info if the user is entitled
                Account account = FlipboardManager.instance.getUser().getAccount(configService.getId());
                boolean isEntitled = (account != null && account.isEntitled());
                if (!isEntitled) {
                    // Add one to the number of items because we have no record of the viewed next article yet.
                    int number = MeteringHelper.getItemsReadThisPeriod(c, item.getContentService());
                    loadPreferences(c, item.getContentService());
                    // The lookup key must match the one recordArticleRead writes, so it also goes
                    // through stripUrlScheme.
                    if (!servicePreferences.get(item.getContentService()).contains(stripUrlScheme(item.getSourceURL()))) {
                        number++;
                    }
                    String message = null;
                    ConfigService config = item.getContentConfigService();
                    if (config != null) {
                        // The plural period string is the format pattern, filled with the capped
                        // count, the maximum and the service's display name.
                        String meterPeriod = getMeteringPeriodPlural(config);
                        // Example: maximum 5, minimum-to-show 3, two articles read and this one
                        // not yet recorded: number becomes 3 and the footer shows 3 and 5. With
                        // one read, number is 2 and null is returned. Math.min keeps the shown
                        // count from passing the maximum.
                        if (number >= config.minimumReadArticlesBeforeMeteringShown) {
                            message = Format.format(meterPeriod, Math.min(number, configService.meteringMaxArticleCountPerSession), configService.meteringMaxArticleCountPerSession, configService.displayName());
                            footer = new MeteringFooter(message);
                        }
                    }
                }
            }
        }
        return footer;
    }

    public static String getMeteringPeriodSingular(ConfigService configService) {
        int message;
        // A null unit counts as a day, and any unit other than day or week falls to the hour
        // strings.
        if (configService.meteringTimeUnit == null || configService.meteringTimeUnit.equals("day")) {
            message = R.string.metering_period_day_singular;
        } else if (configService.meteringTimeUnit.equals("week")) {
            message = R.string.metering_period_week_singular;
        } else {
            message = R.string.metering_period_hour_singular;
        }
        return FlipboardApplication.instance.getString(message);
    }

    public static String getMeteringPeriodPlural(ConfigService configService) {
        int message;
        if (configService.meteringTimeUnit == null || configService.meteringTimeUnit.equals("day")) {
            message = R.string.metering_period_day_plural;
        } else if (configService.meteringTimeUnit.equals("week")) {
            message = R.string.metering_period_week_plural;
        } else {
            message = R.string.metering_period_hour_plural;
        }
        return FlipboardApplication.instance.getString(message);
    }

    public static AccessType getAccessType(Context context, FeedItem item) {
        AccessType result = AccessType.NONE;
        // Items that are null, not metered, or without a content service skip metering and get
        // FULL from the else branch.
        if (item != null && item.getMeteringEnabled() && item.getContentService() != null) {
            Account account = FlipboardManager.instance.getUser().getAccount(item.getContentService());
            if (account != null && account.isEntitled()) {
                log.debug("Allowed to read item because user is entitled");
                result = AccessType.FULL;
            } else {
                loadPreferences(context, item.getContentService());
                FlipboardManager fm = FlipboardManager.instance;
                ConfigService service = FlipboardManager.getConfigService(item.getContentService());
                SharedPreferences prefs = servicePreferences.get(item.getContentService());
                String key = stripUrlScheme(item.getSourceURL());

                // A stored timestamp means the article was counted earlier. It stays free to
                // reopen until meteringReadArticleExpirationTime, in seconds, has passed.
                if (prefs.contains(key)) {
                    log.debug("We've seen this article before: %s", key);
                    long lastSeen = prefs.getLong(key, -1);
                    long timeElapsed = System.currentTimeMillis() - lastSeen;

                    // Converts seconds to milliseconds, widening to long first so the product
                    // cannot overflow an int: 86400 seconds becomes 86,400,000 ms.
                    long expiration = (((long) service.meteringReadArticleExpirationTime) * 1000L);
                    if (timeElapsed > expiration) {
                        log.debug("But it's expired, last used %d ms ago", timeElapsed);
                        // Removing the expired key makes the next recordArticleRead treat the
                        // article as new. The period count itself is left unchanged.
                        prefs.edit().remove(key).apply();
                    } else {
                        result = AccessType.FULL;
                    }
                }
                // The count is read even when the result is already FULL, so any period reset is
                // applied here as a side effect.
                int meteredCount = MeteringHelper.getItemsReadThisPeriod(context, item.getContentService());
                // Example: with a limit of 10, 9 counted reads give COUNTED, while 10 leave the
                // result at NONE.
                if (result == AccessType.NONE && meteredCount < service.meteringMaxArticleCountPerSession) {
                    log.debug("Allowed to read item because we havent reached the daily limit yet (%d/%d)", meteredCount, service.meteringMaxArticleCountPerSession);
                    result = AccessType.COUNTED;
                }
            }
        } else {
            log.debug("Allowed to read item because item is not ExampleNews or not metered");
            result = AccessType.FULL;
        }
        log.debug("Allowed to read item? %s", result);
        return result;
    }

    public static void recordArticleRead(Context c, FeedItem item) {
        if (item.getMeteringEnabled()) {
            ConfigService configService = item.getContentConfigService();
            if (configService != null) {
                loadPreferences(c, item.getContentService());
                SharedPreferences prefs = servicePreferences.get(item.getContentService());
                String key = stripUrlScheme(item.getSourceURL());
                if (!prefs.contains(key)) {
                    // The count is taken after any period reset, plus one for this article.
                    int r = MeteringHelper.getItemsReadThisPeriod(c, item.getContentService()) + 1;
                    // Past the limit nothing is written, not even the article key, so the stored
                    // count never exceeds meteringMaxArticleCountPerSession.
                    if (r <= configService.meteringMaxArticleCountPerSession) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("items_read_this_period", r);
                        long now = System.currentTimeMillis();
                        editor.putLong(key, now);
                        // The period starts at its first counted read. Later reads leave the start
                        // time alone until getItemsReadThisPeriod removes it.
                        if (!prefs.contains("start_of_period")) {
                            editor.putLong("start_of_period", now);
                        }
                        // apply updates the in-memory preferences at once, so the next
                        // getItemsReadThisPeriod call already sees the new count.
                        editor.apply();
                        log.debug("Item not read yet, items read today including this one: %d", r);
                    } else {
                        log.debug("Item count has exceeded metering units");
                    }
                }
            }
        }
    }

    /**
     * Opens each service's private preference file, named by appending the service id, once only;
     * later calls reuse the cached instance.
     */
    private static void loadPreferences(Context c, String service) {
        if (servicePreferences == null) {
            servicePreferences = new HashMap<String, SharedPreferences>(10);
        }
        if (!servicePreferences.containsKey(service)) {
            SharedPreferences prefs = c.getSharedPreferences("shared_prefs_metering_" + service, Context.MODE_PRIVATE);
            servicePreferences.put(service, prefs);
        }
    }

    /**
     * Returns the stored count, or 0 when none is stored, after clearing both period keys if the
     * period has ended.
     */
    public static int getItemsReadThisPeriod(Context c, String service) {
        loadPreferences(c, service);
        SharedPreferences prefs = servicePreferences.get(service);
        if (prefs.contains("start_of_period")) {
            long startOfPeriod = prefs.getLong("start_of_period", 0);
            FlipboardManager fm = FlipboardManager.instance;
            ConfigService config = FlipboardManager.getConfigService(service);
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(startOfPeriod);
            Calendar now = Calendar.getInstance();
            int calType;
            if (config.meteringTimeUnit == null || config.meteringTimeUnit.equals("day")) {
                calType = Calendar.DAY_OF_YEAR;
            } else if (config.meteringTimeUnit.equals("week")) {
                calType = Calendar.WEEK_OF_YEAR;
            } else {
                calType = Calendar.MONTH;
            }
            // Day units compare day of year, week units compare week of year, and any other unit
            // compares months. Example: unit day, meteringUnitsPerSession 1, period started on day
            // 40: on day 40 the difference is 0 and the count is kept; on day 41 it is 1 and the
            // count resets.
            int timeElapsed = now.get(calType) - start.get(calType);

            // Check whether the current period has ended
            if (timeElapsed >= config.meteringUnitsPerSession
                    || // If the difference exceeds the metering units per session
                    now.get(Calendar.YEAR) > start.get(Calendar.YEAR)) { // If it spans calendar years
                // Reset the period if it does
                prefs.edit().remove("start_of_period").remove("items_read_this_period").apply();
            }
        }
        return prefs.getInt("items_read_this_period", 0);
    }

    private static String stripUrlScheme(String in) {
        String url = in;
        if (url != null) {
            int firstColon = url.indexOf(':');
            if (firstColon > 0) {
                url = url.substring(firstColon);
            }
        }
        return url;
    }

}
