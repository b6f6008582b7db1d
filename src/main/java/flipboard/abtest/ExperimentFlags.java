package flipboard.abtest;

/**
 * The feature flags that the applied experiments set (see {@link Experiments}); each keeps its
 * default until an experiment group sets it.
 */
public class ExperimentFlags {
    /**
     * Each flag keeps Java's default (false, 0 or null) until an experiment group sets it.
     */
    public static boolean experiment240Enabled;
    public static boolean experiment246Enabled;
    public static boolean experiment260Enabled;
    public static boolean experiment261Enabled;
    /**
     * 0 until experiment 261's group sets it.
     */
    public static long experiment261Interval;
    public static boolean experiment265Enabled;
    public static boolean experiment266Enabled;
    /**
     * Null while no group sets it, which is distinct from variant 0.
     */
    public static Integer experiment268Variant;
    public static boolean experiment269PrimaryEnabled;
    public static boolean experiment269SecondaryEnabled;
    public static boolean experiment273Enabled;
    /**
     * Null while no group sets it, which is distinct from a count of 0.
     */
    public static Integer experiment275Count;
    // No experiment group sets it, so round-up items show as their own item views.
    public static boolean roundUpEnabled;
    // No experiment group sets it, so web-view ad blocking is left to the config's BlockAdsInWebViews.
    public static boolean adBlockingEnabled = true;
    // No experiment group sets it: the home carousel fetches a section again once its items are older than this.
    public static int contentRefreshIntervalMinutes = 15;
    // No experiment group sets these: the home carousel's cover shows the configured number of
    // items without the publisher, its saved page is restored for the configured age, and a new
    // user's home gets no extra sheet.
    public static Integer numberOfItemsOnHomeCarouselCover;
    public static boolean showPublisherOnCarouselCover;
    public static boolean fastStateRestoreEnabled = true;
    public static long maxStateRestoreAgeMs;
    public static boolean newUserHomeEduEnabled;
}
