/*
 * Serves as the process-wide Application object and sets the app up before any activity runs. The
 * constructor stores the singleton, plugs in the usage manager and subscribes once on the
 * computation scheduler from an AsyncTask. onCreate then holds lockObject for all of its work: it
 * creates the handler and manager, applies the locale override, preference upgrades, RTL and font
 * scale, and lowers deviceCapable on weak hardware. It also records launch and version data, sets
 * isCreated and releases threads blocked in waitForInit. Device facts such as isTablet,
 * screenInches and availableTemplates are lazy and computed once, while deviceInfo and screenInfo
 * build a new diagnostic string on every read.
 */
package flipboard.app

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.StatFs
import android.os.SystemClock
import android.support.multidex.MultiDex
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.util.DisplayMetrics
import android.webkit.WebView
import android.widget.Toast

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.facebook.FacebookSdk
import com.flipboard.goldengate.JavaScriptBridge
import com.squareup.leakcanary.LeakCanary
import com.squareup.leakcanary.RefWatcher

import flipboard.activities.FLPreferenceFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipTransitionViews
import flipboard.app.flipping.FlipUtil
import flipboard.app.flipping.ViewScreenshotCreator
import flipboard.gui.section.SectionPageTemplates
import flipboard.json.JsonSerializationWrapper
import flipboard.model.SectionPageTemplate
import flipboard.model.TocSection
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Format
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.subscribeOnComputation
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.FlipboardUtil
import flipboard.util.Load
import flipboard.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Locale

import rx.Observable
import rx.functions.Action1
import rx.functions.Func0

/**
 * The platform creates one instance per process; the init block runs in the constructor, before
 * attachBaseContext and onCreate, so it touches no resources or preferences.
 */
class FlipboardApplication : Application() {
    /**
     * Set once in onCreate from display metrics in pixels; onConfigurationChanged does not refresh
     * it, so it keeps the startup orientation.
     */
    var screenWidth: Int = 0
    var screenHeight: Int = 0
    /**
     * Milliseconds spent in onCreate, measured with elapsedRealtime from just after the lock is
     * taken to just before isCreated is set.
     */
    var startupTime: Long = 0

    /**
     * Stays null until onCreate installs LeakCanary; watchObject uses a safe call, so earlier
     * calls do nothing and return null.
     */
    private var refWatcher: RefWatcher? = null

    /**
     * Read by waitForInit under lockObject and set to true at the end of onCreate, inside the same
     * lock.
     */
    private var isCreated = false

    lateinit var mainThread: Thread
    /**
     * Zero means the cutoff is not yet computed; isAfterCutoff fills it on its first call and
     * reuses it afterwards.
     */
    private var cutoffTime: Long = 0

    lateinit var handler: Handler
        private set

    /**
     * Built on first read, for example "4.0.8/4165," followed by the manager's suffix, so it needs
     * FlipboardManager.instance and must only be read after onCreate.
     */
    val appVersion: String by lazy { FlipboardApplication.versionName + "/" + minorVersion + "," + FlipboardManager.instance.versionSuffix() }

    val deviceClass: String
        get() = if (isTablet) "apad" else "aphone"

    /**
     * Computed once per process, so a later change to the mode preference takes effect only after
     * a restart. The legacy int key "application_mode" wins over the string "pref_app_mode", whose
     * value is capped at 2; for example "5" becomes 2.
     */
    val isTablet: Boolean by lazy {
        val settings = globalSharedPrefs
        var mode: Int
        mode = if (settings.contains("application_mode")) {
            settings.getInt("application_mode", 2)
        } else {
            Math.min(2, Integer.parseInt(settings.getString("pref_app_mode", "2")))
        }
        // Mode 1 forces tablet and mode 2 defers to the resource flag; any other value, such as 0,
        // leaves the phone UI unless the TV check below applies.
        var tablet = mode == 1

        // do we want tablet UI? check if tablet mode defined, and yes or automatic mode and device is tablet
        if (mode == 2) {
            tablet = resources.getBoolean(R.bool.is_tablet)
        }
        try {
            // Is this a (Android) TV
            if (packageManager.hasSystemFeature("com.google.android.tv")) {
                // A TV feature forces tablet UI whatever the preference says; a failing lookup is
                // ignored and keeps the earlier result.
                tablet = true
            }
        } catch (ignore: Exception) {
        }

        tablet
    }

    /**
     * -1 means /proc/meminfo has not been read; deviceInfo stores the value in MB once, or 0 if
     * the expected tokens are missing.
     */
    private var cachedMemTotal = -1L
    val screenInches: Float by lazy { computeScreenInches(resources.displayMetrics) }

    /**
     * The set of [SectionPageTemplate]s that will display properly on this device. Other templates
     * should be excluded from use.
     */
    val availableTemplates: List<SectionPageTemplate> by lazy {
        val metrics = resources.displayMetrics
        // Converts pixels to 160-per-inch units using the physical xdpi/ydpi rather than the
        // density bucket; for example 1080 px at 480 xdpi gives 360.
        val dpiWidth = (metrics.widthPixels / metrics.xdpi * 160.0f).toInt()
        val dpiHeight = (metrics.heightPixels / metrics.ydpi * 160.0f).toInt()
        var width = dpiWidth
        var height = dpiHeight
        // Swaps the sides so the width is always the shorter one, giving the same template list
        // whatever the orientation at first read, e.g. 640x360 becomes 360x640.
        if (metrics.widthPixels > metrics.heightPixels) {
            width = dpiHeight;
            height = dpiWidth;
        }
        SectionPageTemplates.templatesForSize(width, height);
    }

    /**
     * Whether the device is capable of running Flipboard at its best
     */
    var deviceCapable = false

    init {
        setApplication(this)
        // Assigned in the constructor, so instance is usable in attachBaseContext and in
        // waitForInit callers even before onCreate runs.
        instance = this;

        if (isTracingEnabled) {
            // Tracing only starts when debugBuild is true; onCreate stops it ten seconds later.
            Debug.startMethodTracing("20sec");
        }

        // check if device is capable of running Flipboard at its best
        // disable if device doesn't have enough CPU or memory
        deviceCapable = true

        // Supplies the usage manager lazily through a Func0, so usage code gets the same singleton
        // on each call.
        UsageEvent.getUsageManager = Func0 { FlipboardUsageManager }
        // Subscribe once on the computation scheduler from a background thread
        object : AsyncTask<Any?, Any?, Any?>() {
            override fun doInBackground(vararg params: Any?): Any? {
                // The Observable is empty, so it completes at once; the returned subscription is
                // discarded and the only work is scheduling onto the computation scheduler from a
                // non-main thread.
                return Observable.empty<Any>().subscribeOnComputation().subscribe()
            }
        }.execute()
    }

    /**
     * Lazy, so the package query runs once. It is true if any launcher activity's package name
     * contains the substring, and any exception during the query yields false.
     */
    val reportBugEnabled: Boolean by lazy {
        var enabled = false

        try {
            val mainIntent = Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            // only show report bug when an app with the flipboard.internal package name is installed
            enabled = packageManager.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA)
                    .map { it.activityInfo.applicationInfo }
                    .filter { it.packageName.contains("flipboard.internal") }
                    .any()
        } catch (ignore: Exception) {
            // fail closed
            enabled = false
        }

        enabled
    }

    override fun onCreate() {
        // The whole body holds lockObject, so threads in waitForInit stay blocked until it
        // finishes or their five-second wait runs out.
        synchronized(lockObject) {
            // here we are guaranteed to be on main thread
            handler = Handler()
            mainThread = Thread.currentThread()

            val start = SystemClock.elapsedRealtime()

            super.onCreate()
            // Constructed before any later FlipboardManager.instance read in this method.
            FlipboardManager(this)

            FacebookSdk.sdkInitialize(this);

            Log.getLogNames()

            refWatcher = LeakCanary.install(this)

            // save the first installed version
            saveInstalledVersion(globalSharedPrefs)

            val localeOverride = globalSharedPrefs.getString("locale_override", null)
            if (localeOverride != null) {
                var lang = localeOverride
                Log.mainLog.warn("overriding locale: %s", lang)
                // For "pt_BR" this splits into language "pt" and country "BR". For "de" the
                // missing underscore turns it into "de_DE" with the index at 2, so language is
                // "de" and country is "DE".
                var underscoreIndex = lang.indexOf('_')
                if (underscoreIndex < 0) {
                    underscoreIndex = lang.length
                    lang = lang + "_" + lang.toUpperCase()
                }
                val locale = Locale(lang.substring(0, underscoreIndex), lang.substring(underscoreIndex + 1))
                Locale.setDefault(locale)
                val config = Configuration()
                config.locale = locale
                // Updates the base context's resources as well as Locale.getDefault, so resource
                // lookups pick the override too.
                baseContext.resources.updateConfiguration(config,
                        baseContext.resources.displayMetrics)
            }

            // Written on every launch, so any earlier stored value is reset to 0.
            globalSharedPrefs.edit().putInt("analytics_tracker", 0).apply()

            // Moves legacy int preferences to their string keys before isTablet, shouldFlip and
            // applyFontScale read the new keys.
            upgradePreferences(globalSharedPrefs)

            // Force right-to-left locales into left-to-right
            applyRtlLocale()

            if (isTracingEnabled) {
                // Stops the trace started in the constructor and shows a toast, ten seconds after
                // onCreate.
                FlipboardManager.instance.postDelayed(10000L, Runnable {
                    Debug.stopMethodTracing()
                    Toast.makeText(instance, "Trace done!", Toast.LENGTH_LONG).show()
                })
            }

            if ("store" == "play-beta") {
                globalSharedPrefs.edit().putBoolean(externalBetaKey, true).apply()
            }

            // only check the clock speed on single-core devices
            if (!File("/sys/devices/system/cpu/cpu1").exists()) {
                try {
                    // An unreadable file returns "unknown", which parseLong rejects; the
                    // NumberFormatException handler then leaves deviceCapable unchanged.
                    val cpuMaxFreqStr = readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")
                    val cpuMaxFreq = java.lang.Long.parseLong(cpuMaxFreqStr)
                    // The value is in kHz, as the log divides by 1000 to print MHz: 780000 logs as
                    // 780.
                    if (cpuMaxFreq <= 780000) {
                        Log.mainLog.warn("processor too slow %dMhz", cpuMaxFreq / 1000)
                        deviceCapable = false
                    }
                } catch (e: NumberFormatException) {
                    Log.mainLog.warn("Exception in cpu speed check %s", e)
                }

            }
            // Only the SMALL size bucket marks the device as not capable; normal, large and xlarge
            // pass.
            when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_SMALL -> {
                    Log.mainLog.warn("screen size too small")
                    deviceCapable = false
                }
            }
            // A 24 MB heap, for example, logs "24 mB" and marks the device not capable; 32 MB or
            // more passes.
            if (Runtime.getRuntime().maxMemory() < 32 * 1024 * 1024) {
                Log.mainLog.warn("heap size too small: %d mB", Runtime.getRuntime().maxMemory() / (1024 * 1024))
                deviceCapable = false
            }
            applyFontScale()
            val sp = globalSharedPrefs
            // Zero stands for "never recorded", so the first launch time is written once and never
            // overwritten.
            if (sp.getLong("firstLaunchTime", 0) == 0L) {
                sp.edit().putLong("firstLaunchTime", System.currentTimeMillis()).apply()
            }
            val dm = resources.displayMetrics
            screenWidth = dm.widthPixels
            screenHeight = dm.heightPixels

            // On any version change the launch count restarts at 1. handleAppUpgrade runs only
            // when the parsed current version is strictly greater than the stored
            // app_version_value, which is removed first; equal or lower values skip it.
            if (version != globalSharedPrefs.getString("lastLaunchedVersion", null)) {
                FlipboardManager.instance.settingsPreferences.edit().putString("lastLaunchedVersion", version).putInt("currentVersionLaunchCount", 1)
                        .apply()
                val currentVersion = FlipboardManager.parseVersionNumber(version)
                val prevVersion = FlipboardManager.parseVersionNumber(FlipboardManager.instance.settingsPreferences.getString("app_version_value", FLPreferenceFragment.APP_VERSION_DEFAULT))
                if (currentVersion > prevVersion) {
                    FlipboardManager.instance.settingsPreferences.edit().remove("app_version_value").apply()
                    FlipboardManager.instance.handleAppUpgrade()
                }
            }
            // For example "4.0.8.4165"; a new minor build resets update_alert_count to 0 even when
            // the version string is unchanged.
            val currentMinorVersion = version + "." + minorVersion
            if (currentMinorVersion != globalSharedPrefs.getString("lastLaunchedMinorVersion", null)) {
                FlipboardManager.instance.settingsPreferences.edit().putInt("update_alert_count", 0).putString("lastLaunchedMinorVersion", currentMinorVersion).apply()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Available from Lollipop; any failure is printed and startup continues.
                    WebView.enableSlowWholeDocumentDraw()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // wake up all threads waiting for init
            (lockObject as Object).notifyAll()

            JavaScriptBridge.setJsonSerializer(FlipboardJsonSerializer())

            FlipUtil.addObserver(happyUserFlipObserver)

            val done = SystemClock.elapsedRealtime()

            startupTime = done - start

            isCreated = true

            // On an out-of-memory error while taking screenshots, the memory image cache is
            // cleared first, then the error is reported.
            ViewScreenshotCreator.outOfMemoryHandler = Action1<OutOfMemoryError> { error ->
                Load.clearMemoryCache();
                FlipboardUtil.reportError(error, "Trying to avoid crash");
            }

            Adjust.onCreate(AdjustConfig(this, "ADJUST_APP_TOKEN", "production"));

            // Registered last, so the callbacks see activities only after all setup above is done.
            registerActivityLifecycleCallbacks(LifeCycleCallbacks())

        }
    }

    fun applyFontScale() {
        // Reads the "flipboard_settings" preferences directly. When the key is absent the metrics
        // are left as they are, so a scale set earlier stays in place.
        val settings = getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        if (settings.contains("pref_font_size")) {
            val scale = Integer.parseInt(settings.getString("pref_font_size", "100")) / 100.0f
            val metrics = resources.displayMetrics
            // Rounds the scaled density to the nearest eighth: 115% at density 2.0 gives
            // 1.15*2*8=18.4, which rounds to 18 and becomes 2.25.
            metrics.scaledDensity = Math.round(scale * metrics.density * 8.0f) / 8.0f
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change can reset display metrics and locale, so the font scale and the
        // RTL override are applied again.
        applyFontScale()
        applyRtlLocale()
    }

    val deviceInfo: String
        get() {
            // Rebuilt on every read. Disk usage comes from /data as total blocks minus free blocks
            // times block size, and heap use as total minus free memory.
            val stat = StatFs("/data")
            val blockSize = stat.blockSizeLong
            val diskMax = stat.blockCountLong * blockSize
            val diskUsed = diskMax - stat.freeBlocksLong * blockSize
            val runtime = Runtime.getRuntime()
            val sb = StringBuilder()
            sb.append("cpus=").append(runtime.availableProcessors())
            sb.append(",mem=").append(JavaUtil.formatBytes(runtime.totalMemory() - runtime.freeMemory()))
                    .append("/").append(JavaUtil.formatBytes(runtime.maxMemory()))
            sb.append(",disk=").append(JavaUtil.formatBytes(diskUsed)).append("/")
                    .append(JavaUtil.formatBytes(diskMax))
            val path = "/sys/devices/system/cpu/cpu0/cpufreq/"


            // Any unreadable cpufreq file shows as "unknown" in the output rather than failing.
            sb.append(",cpufreq(min,max,cur)=").append(readFirstLine(path + "cpuinfo_min_freq")).append(",")
                    .append(readFirstLine(path + "cpuinfo_max_freq")).append(",")
                    .append(readFirstLine(path + "scaling_cur_freq"))

            if (cachedMemTotal < 0) {
                var ramMb: Long = 0
                // get max available RAM
                val memInfo = readFirstLine("/proc/meminfo")
                // "MemTotal:  3882464 kB" becomes "memtotal:3882464kb"; the digits between the
                // label and "kb" give 3882464/1024 = 3791 MB.
                val clean = memInfo.replace(" ", "").toLowerCase()
                val memStart = clean.indexOf("memtotal:")
                val memEnd = clean.indexOf("kb")
                if (memStart >= 0 && memEnd >= 0) {
                    val memString = clean.substring(memStart + "memtotal:".length, memEnd)
                    ramMb = java.lang.Long.parseLong(memString) / 1024
                }
                cachedMemTotal = ramMb
            }
            sb.append(",MemTotal=").append(cachedMemTotal)

            return sb.toString()
        }

    val screenInfo: String
        get() {
            val dm = resources.displayMetrics
            // Computed fresh here, unlike the lazy screenInches, so it reflects the current
            // metrics.
            val screenInches = computeScreenInches(dm)
            val screenLayout: String
            // Unknown size buckets and densities fall through to their raw integer values, so new
            // platform constants still appear in the string.
            screenLayout = when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
                Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
                Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
                Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
                else -> "" + (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK)
            }
            val density: String
            density = when (dm.densityDpi) {
                DisplayMetrics.DENSITY_LOW -> "low"
                DisplayMetrics.DENSITY_MEDIUM -> "medium"
                DisplayMetrics.DENSITY_HIGH -> "high"
                DisplayMetrics.DENSITY_TV -> "tv"
                DisplayMetrics.DENSITY_XHIGH -> "xhigh"
                else -> "" + dm.densityDpi
            }
            return "size=" + screenLayout + "," + screenInches + "," + dm.widthPixels + "x" + dm.heightPixels +
                    ",density=" + density + "," + dm.xdpi + "x" + dm.ydpi +
                    ",densityDpi=" + dm.densityDpi +
                    ",density=" + dm.density +
                    ",scaledDensity=" + dm.scaledDensity
        }

    /**
     * Returns true once the current time is past the cutoff time, which is computed once and cached.
     */
    @Synchronized
    fun isAfterCutoff(): Boolean {
        val now = System.currentTimeMillis()
        // Synchronized, so concurrent first calls compute the cutoff once. It is the build date
        // parsed as "yyyy-MM-dd HH:mm, Z" minus 86,400,000 ms (one day).
        if (cutoffTime == 0L) {
            val effectiveDate = AndroidUtil.getBuildDate(this)
            if (effectiveDate != null && effectiveDate != "unknown") {
                try {
                    cutoffTime = SimpleDateFormat("yyyy-MM-dd HH:mm, Z").parse(effectiveDate).time - 24 * 60 * 60 * 1000
                } catch (e: ParseException) {
                    FlipboardActivity.logException(e)
                }

            }
            // A null or "unknown" build date, or one that fails to parse, leaves zero, which is
            // replaced by fallbackTime, so the sentinel never survives.
            if (cutoffTime == 0L) {
                cutoffTime = fallbackTime
            }
        }
        return now > cutoffTime
    }

    /**
     * Auto-detect if the current device should be phone type.
     *
     * @return true if the current device should be phone type; false otherwise.
     */
    val isPhone: Boolean
        get() = !isTablet

    /**
     * This should be used for phones only.
     *
     * @return true if app should be flipping content; false otherwise.
     */
    fun shouldFlip(): Boolean {
        var flip = true
        // Read on each call, so orientation and preference changes apply right away. "2" means
        // automatic: flip only on a phone in portrait. "1" never flips, and any other value, such
        // as "0", always flips.
        val flipOrientation = Integer.parseInt(globalSharedPrefs.getString("pref_key_flip_orientation", "2"))
        if (2 == flipOrientation) {
            flip = !isTablet && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        } else if (1 == flipOrientation) {
            flip = false
        }
        return flip
    }

    fun findTemplateByName(name: String): SectionPageTemplate? {
        // Case-insensitive and limited to the templates that fit this device, so it returns null
        // for a known name that was filtered out.
        return availableTemplates.firstOrNull { it.name.equals(name, true) }
    }

    override fun startActivity(intent: Intent) {
        // Logs a stack trace to find the caller, then adds FLAG_ACTIVITY_NEW_TASK, which the
        // platform requires when starting an activity from a non-activity context.
        Log.mainLog.warnException(RuntimeException("Activity started from application context"))
        Log.mainLog.warn("Starting Activity from Application context, " +
                "we probably don't want this. Adding FLAG_ACTIVITY_NEW_TASK " +
                "so we don't crash")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        super.startActivity(intent)
    }

    private fun applyRtlLocale() {
        // Only tablets are forced to US English. Phones keep Hebrew ("iw"), Arabic, Farsi and
        // Urdu. The current configuration object is changed in place and then applied.
        if (isTablet) {
            val langCode = resources.configuration.locale.language
            if ("iw" == langCode || "ar" == langCode || "fa" == langCode || "ur" == langCode) {
                Locale.setDefault(Locale.US)
                val configuration = resources.configuration
                configuration.setLocale(Locale.US)
                resources.updateConfiguration(configuration,
                        baseContext.resources.displayMetrics)
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex must be installed here, before classes from secondary dex files load; Lollipop
        // and later load them natively.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this)
        }
    }

    fun buildFlipParams(): FlipTransitionViews.Params {
        // Returns a new Params on each call. It reads colors, strings, drawables and sizes from
        // resources, and shouldFlip is evaluated at the moment of the call.
        val flipParams = FlipTransitionViews.Params()
        flipParams.backgroundColor = ContextCompat.getColor(this, R.color.edition_background_color);
        flipParams.coverCrop = getString(R.string.edition_cover_crop);
        flipParams.coverPlacement = getString(R.string.edition_cover_placement);
        flipParams.coverPlaceholder = loadDrawable(R.drawable.placeholder_placeholder_cover);
        flipParams.feedPlaceholder = loadDrawable(R.drawable.placeholder_feed_rectangle);
        flipParams.placeholderTitle = getString(R.string.placeholder_stories_title);
        flipParams.placeholderSubtitle = getString(R.string.placeholder_feed_placeholder_subtitle);
        flipParams.titleTextSize = resources.getDimensionPixelSize(R.dimen.edition_package_title_text_size);
        flipParams.typeface = FlipboardManager.instance.mediumTypeface;
        flipParams.forceLandscape = false;
        flipParams.shouldFlip = shouldFlip();
        return flipParams;
    }

    private fun loadDrawable(id: Int): Drawable? {
        return ResourcesCompat.getDrawable(resources, id, null);
    }

    companion object {

        @JvmStatic
        lateinit var instance: FlipboardApplication;

        /**
         * This method blocks until Application.create is complete
         */
        @JvmStatic
        fun waitForInit() {
            // Waits at most five seconds and only once, with no loop. A timeout or wakeup returns
            // even if isCreated is still false, so callers cannot assume onCreate has finished.
            synchronized(lockObject) {
                if (!instance.isCreated) {
                    try {
                        (lockObject as Object).wait(5000)
                    } catch (ignore: InterruptedException) {
                        ignore.printStackTrace()
                    }

                }
            }
        }

        @JvmField
        var loaded = false

        val fallbackTime = 1354320000000L // 2012-12-01 00:00 UTC

        /**
         * Fixed at false, so isTracingEnabled is false and method tracing never starts.
         */
        private val debugBuild = false

        val isTracingEnabled: Boolean
            get() = debugBuild

        private val externalBetaPrefKey = "was_ever_external_beta"
        val externalBetaKey: String
            get() = externalBetaPrefKey

        @JvmField
        var installedVersionKey = "installed_version"
        /**
         * Shared monitor between onCreate and waitForInit; it is used with wait and notifyAll, so
         * it is cast to Object.
         */
        val lockObject = Any()

        /**
         * @see #minorVersion
         */
        @JvmStatic
        val versionName: String
            get() = "4.0.8"

        /**
         * Returns the version. This is equivalent to [.getVersionName]
         *
         * @see #getVersionName()
         */
        @JvmStatic
        val version: String
            get() = "4.0.8"

        /**
         * @see .getVersionName
         */
        @JvmStatic
        val minorVersion: Int
            get() = 4165

        @JvmStatic
        val osVersion: String
            get() = Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT

        @JvmStatic
        val deviceModel: String
            get() = Build.MANUFACTURER + "," + Build.MODEL

        @JvmStatic
        val launchCount: Int
            get() = globalSharedPrefs.getInt("launchCount", 1)

        /**
         * Convenience method to access LeakCanary
         * @param o object to watch with LeakCanary
         */
        @JvmStatic
        fun watchObject(o: Any): Unit? {
            // Returns null when LeakCanary has not been installed yet, that is, before onCreate.
            return instance.refWatcher?.let { it.watch(o) }
        }

        /**
         * Save the version of the Flipboard app it was originally installed as.
         *
         * It's possible that this is not the first time the application has been started,
         * but we can at least take note of the existing installation and start from there.
         */
        fun saveInstalledVersion(preferences: SharedPreferences) {

            // The application has no prior mention in the settings
            if (!preferences.contains(installedVersionKey) && "store" != "internal" &&
                    "store" != "store") {
                val bundleId = Format.format(FlipboardManager.bundleFormat, "store")
                preferences.edit().putString(installedVersionKey, bundleId).apply()
                FlipboardManager.instance.clearBundleName()
            }
        }

        fun computeScreenInches(metrics: DisplayMetrics): Float {
            // Diagonal in physical inches by Pythagoras: 1080 px at 480 xdpi is 2.25 in, 1920 px
            // at 480 ydpi is 4 in, and the square root of 21.0625 is about 4.59.
            return Math.sqrt((metrics.widthPixels / metrics.xdpi * (metrics.widthPixels / metrics.xdpi) + metrics.heightPixels / metrics.ydpi * (metrics.heightPixels / metrics.ydpi)).toDouble()).toFloat()
        }

        @JvmStatic
        fun restartApp(activity: Activity, restartIntent: Intent) {
            // CLEAR_TASK with NEW_TASK makes the relaunched activity start a fresh task without
            // the old back stack.
            restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_CANCEL_CURRENT replaces any pending intent with request code 0 still left from
            // an earlier restart.
            val intent = PendingIntent.getActivity(activity, 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT)
            val mgr = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Schedules the relaunch 100 ms ahead on the wall clock; the process then moves its
            // task to the background and exits, and the alarm starts the app again.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent)
            activity.moveTaskToBack(true)
            System.exit(0)
        }

        /**
         * The companion init blocks run once, in source order, when the class is loaded.
         */
        init {
            AndroidUtil.debugEnabled = false
        }

        /**
         * A mutable set that upgradePreferences shrinks in place with retainAll, so keys dropped
         * in one call stay dropped for the life of the process.
         */
        private val upgradableKeys = HashSet(Arrays.asList("application_mode", "font_size", "flip_orientation"))

        init {
            // Registers these model classes with the JSON wrapper once, at class load, before any
            // instance is created.
            JsonSerializationWrapper.registerTypes(TocSection::class.java, UserState.Data::class.java, UserState.MutedAuthor::class.java)
        }

        fun upgradePreferences(prefs: SharedPreferences) {
            val allPrefs = prefs.all
            // Keeps only the legacy keys actually present, so the logged count and the loop cover
            // just those.
            upgradableKeys.retainAll(allPrefs.keys)
            android.util.Log.d("FlipboardApplication",
                    "NewSettingsFragment.tryUpgradePreferences - Upgrading " + upgradableKeys.size + " preference(s).")
            val editor = prefs.edit()
            for (key in upgradableKeys) {
                when (key) {
                    "application_mode" -> editor.putString("pref_app_mode", Integer.toString(prefs.getInt(key, 2))).remove(key)
                    "flip_orientation" -> editor.putString("pref_key_flip_orientation", Integer.toString(prefs.getInt(key, 2))).remove(key)
                    "font_size" -> editor.putString("pref_font_size", Integer.toString(prefs.getInt(key, 100))).remove(key)
                }
            }
            // apply writes asynchronously, but the in-memory preferences are updated at once for
            // the readers that follow in onCreate.
            editor.apply()
        }

        /**
         * Reads the first line from a file
         *
         * @param path path to a file
         * @return the first line from a file or the string "unknown" if the file could not be read
         */
        private fun readFirstLine(path: String): String {
            val reader: FileReader
            val br: BufferedReader
            val line: String
            try {
                reader = FileReader(path)
                br = BufferedReader(reader)
                // Assigning readLine's result to a non-null String throws on an empty file; that
                // exception is caught below, so an empty file also gives "unknown".
                line = br.readLine()
            } catch (e: Exception) {
                return "unknown"
            }
            try {
                // Errors while closing are ignored, so a line that was read is still returned.
                br.close()
                reader.close()
            } catch (ignore: Exception) {
            }
            return line
        }

        const val defaultLevel = 1
    }
}
