package flipboard.app;

/**
 * Constants of this build.
 */
public final class BuildConfig {
    /** The debugging bridge's helper; this build has none. */
    public static final Object STETHO_HELPER = null;
}
