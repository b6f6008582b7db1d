/*
 * Builds a new user's first table of contents. startTocBuild merges the default,
 * configured-service and conditional first-launch sections into one ordered list on a background
 * thread and adds them to the user; refreshSections then schedules one update request for them. A
 * single TOCBuilderObserver watches cover stories and the first few sections. When a section
 * finishes with items the user is sent into the app; when one finishes empty, an alert offering a
 * retry is shown. The static flags launchInProgress, sectionsLoaded and targetId are shared by the
 * build and the observer, and they decide whether the one-time activation event is sent.
 */
package flipboard.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.io.NetworkManager;
import flipboard.model.ConditionalSection;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.ConfigManager;
import flipboard.service.DialogHandler;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * - Adds first launch sections to the TOC
 * - Adds default sections to the TOC
 * - Schedules necessary tasks to get initial content for all sections
 */
public class TOCBuilder {
    /**
     * Cleared at the start of each build run and set once the activation event is sent, so that
     * event goes out at most once per run.
     */
    static boolean sectionsLoaded;
    /**
     * While true, the observer still opens the app but skips the activation event and cleanup. It
     * is reset to false after each successful load.
     */
    public static boolean launchInProgress;
    /**
     * Sent as target_id on the activation event and then cleared. Any load error also clears it.
     */
    public static String targetId;

    /**
     * Begin the build process. When the user has items to read, the build is finished.
     *
     * @param activity instance of FlipboardActivity
     */
    public static void startTocBuild(final FlipboardActivity activity) {
        // Without a connection, show an error dialog
        if (!NetworkManager.INSTANCE.isConnectionAllowed()) {
            // Without a connection no build starts; only this alert is shown.
            FLAlertDialogFragment f = new FLAlertDialogFragment();
            f.setTitleResource(R.string.oops_title);
            f.message = activity.getString(R.string.no_network_connection);
            f.setPositiveButton(R.string.ok);
            f.show(activity.getSupportFragmentManager(), "error");
        } else {
            // The wait dialog stays up until the update request's callback in refreshSections
            // dismisses it.
            activity.getDialogHandler().setTitle(R.string.please_wait_title).show();
            final Runnable launchRunnable = new Runnable() {
                @Override
                public void run() {
                    // Load the list of first launch sections from config
                    ConfigFirstLaunch firstLaunch = FlipboardManager.loadFirstLaunchConfig();
                    Set<FirstRunSection> defaultSections = FlipboardManager.getFirstRunSections();
                    User user = FlipboardManager.instance.getUser();

                    sectionsLoaded = false;

                    // topSize is the index where the next configured-service section goes, so the
                    // first two default sections keep their places and configured ones follow in
                    // config order. Example: defaults A, B, C with config X (configured), Y, Z
                    // (configured) give A, B, X, C, then A, B, X, C, Y, then A, B, X, Z, C, Y.
                    int topSize = 2;
                    List<FirstRunSection> firstRunSections = new ArrayList<>(defaultSections);
                    List<FirstRunSection> configSections;

                    // Tablets, and phones whose config has no topic-picker list, use
                    // DefaultSections.
                    if (FlipboardApplication.instance.isTablet() || firstLaunch.TopicPickerDefaultSections == null) {
                        configSections = firstLaunch.DefaultSections;
                    } else {
                        configSections = firstLaunch.TopicPickerDefaultSections;
                    }

                    for (FirstRunSection firstRunSection : configSections) {
                        // Insert top integration sections in the first few positions
                        if (FlipboardManager.instance.isServiceConfigured(firstRunSection.remoteid)) {
                            // With fewer than topSize entries the section is appended instead,
                            // which keeps the index in range.
                            int position = topSize <= firstRunSections.size() ? topSize : firstRunSections.size();
                            firstRunSections.add(position, firstRunSection);
                            topSize++;
                        } else {
                            firstRunSections.add(firstRunSection);
                        }
                    }

                    List<ConditionalSection> conditionalSections = ConfigManager.getConfigSetting().ConditionalFirstLaunchSections;
                    if (conditionalSections != null) {
                        for (ConditionalSection s : conditionalSections) {
                            ConditionalSection.Conditions conditions = s.conditions;
                            // A section with no conditions always qualifies. Otherwise any single
                            // matching list is enough, with model, brand, locale and manufacturer
                            // tried in turn, each compared case-insensitively as a whole string.
                            boolean valid = conditions == null;
                            if (!valid && conditions.devices != null && Build.MODEL != null) {
                                valid = containsIgnoreCase(Build.MODEL, conditions.devices);
                            }
                            if (!valid && conditions.brands != null && Build.BRAND != null) {
                                valid = containsIgnoreCase(Build.BRAND, conditions.brands);
                            }
                            if (!valid && conditions.locales != null) {
                                // Locale.toString gives forms such as en_US, so config entries
                                // must use that form to match.
                                valid = containsIgnoreCase(Locale.getDefault().toString(), conditions.locales);
                            }
                            if (!valid && conditions.manufacturers != null && Build.MANUFACTURER != null) {
                                valid = containsIgnoreCase(Build.MANUFACTURER, conditions.manufacturers);
                            }

                            if (valid) {
                                // An index below zero or past the end appends. An index equal to
                                // the size is valid for List.add and also lands at the end.
                                if (s.index < 0 || s.index > firstRunSections.size()) {
                                    firstRunSections.add(s.section);
                                } else {
                                    firstRunSections.add(s.index, s.section);
                                }
                            }
                        }
                    }

                    int position = 0;
                    List<Section> sections = new ArrayList<>();
                    for (FirstRunSection firstRunSection : firstRunSections) {
                        // Sections for configured services go in too, at the top positions given above.
                        sections.add(new Section(firstRunSection, firstRunSection.title));
                    }
                    // Only the last addSection call passes true as its third argument, via
                    // position == sections.size() - 1.
                    for (Section section : sections) {
                        user.addSection(section, true, position == sections.size() - 1, "firstlaunch", null);
                        position++;
                    }
                    // user.sections is the whole list now held by the user, not just the sections
                    // built here.
                    refreshSections(activity, user.sections);
                }
            };
            FlipboardManager.instance.getSettingsPreferences().edit().putBoolean("fresh_user", true).apply();
            FlipboardManager.instance.runInBackground(launchRunnable);
        }
    }

    /**
     * Marks every section for refresh, registers one shared observer, and schedules a single
     * update request whose callback hides the wait dialog.
     */
    private static void refreshSections(final FlipboardActivity activity, List<Section> sections) {
        // Refresh the main section and the first three sections on the TOC
        FlipboardManager fm = FlipboardManager.instance;
        User user = fm.getUser();
        for (Section section : sections) {
            section.needsRefresh = true;
        }
        Flap.UpdateRequest request = fm.createUpdateRequest(user, false);

        TOCBuilderObserver observer = new TOCBuilderObserver(activity);
        user.coverStoriesSection.addObserver(observer);
        request.addSection(user.coverStoriesSection, null, null);

        // refreshCount is a last index, so up to three sections are observed. Five sections give
        // indices 0 to 2, one section gives only index 0, and an empty list gives -1, so no
        // section is observed.
        int refreshCount = Math.min(2, sections.size() - 1);
        for (int i = 0; i <= refreshCount; i++) {
            Section queried = sections.get(i);
            request.addSection(queried, null, null);
            queried.addObserver(observer);
        }
        user.sync();

        // The request carries cover stories and the full section list, while only cover stories
        // and the first few sections have an observer.
        for (Section section : sections) request.addSection(section, null, null);
        // The callback is set before schedule, so the wait dialog is dismissed when the request
        // calls back.
        request.callback = new Callback<Object>() {
            @Override
            public void call(Object _result) {
                DialogHandler.dismissDialog(activity); // Hide the 'Please Wait' dialog
            }
        };
        request.schedule();
    }

    /**
     * Matches whole strings ignoring case, not substrings. A null key gives false, and null
     * entries are skipped.
     */
    private static boolean containsIgnoreCase(String key, Collection<String> keyCollection) {
        if (key != null) {
            for (String keyEntry : keyCollection) {
                if (keyEntry != null && key.equalsIgnoreCase(keyEntry)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * One instance watches every observed section, so error, loaded and cancelled are shared. The
     * first recorded error is the one kept, and the first section that finishes with items decides
     * the outcome.
     */
    static class TOCBuilderObserver implements Observer {
        FlipboardActivity activity;
        Exception error;
        boolean loaded;
        public boolean cancelled;

        TOCBuilderObserver(FlipboardActivity activity) {
            this.activity = activity;
        }

        @Override
        public void notify(Object source, Object type, final Object value) {
            Section section = (Section) source;
            switch ((Section.Message) type) {
                // Only the first exception is kept; it is read later, when a section stops
                // loading.
                case EXCEPTION:
                    if (error == null) {
                        error = (Exception) value;
                    }
                    break;
                case IN_PROGRESS:
                    boolean isInProgress = (Boolean) value;
                    // Each section detaches the observer once it stops loading, so each section
                    // reports at most once.
                    if (!isInProgress) {
                        section.removeObserver(this);

                        // Once loaded is true, sections that finish later are ignored.
                        if (!loaded) {
                            loaded = section.hasItems();

                            if (!cancelled) {
                                // An error clears targetId even when items did load.
                                if (error != null) {
                                    TOCBuilder.targetId = null;
                                }
                                if (loaded) {
                                    FlipboardManager.instance.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Make sure first launch operations are disabled.
                                            FlipboardManager.instance.clearFirstLaunch();

                                            // Allow the user into the app
                                            Intent i = LaunchActivity.createIntent(activity);
                                            if (FlipboardApplication.instance.isTablet()) {
                                                i.putExtra("extra_start_page_index", 1);
                                            }
                                            // NEW_TASK with CLEAR_TASK replaces the whole task, so
                                            // Back does not return to the first-launch screens.
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            activity.finish();
                                            activity.startActivity(i);

                                            // The one-time activation work runs only when no
                                            // launch is marked in progress and it has not already
                                            // run in this build.
                                            if (!launchInProgress && !sectionsLoaded) {
                                                sectionsLoaded = true;
                                                UsageEvent summaryEvent = UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch);
                                                summaryEvent.set(UsageEvent.CommonEventData.target_id, TOCBuilder.targetId);
                                                summaryEvent.submit();
                                                TOCBuilder.targetId = null;
                                                FlipboardManager.instance.clearResetPending();
                                                FlipboardManager.instance.getFirstRunSections().clear();// We can wipe the sections now that they've been used to set up first launch
                                                FlipboardManager.instance.getSettingsPreferences().edit().remove("key_playstore_flipit_redirect").apply();
                                            }
                                            launchInProgress = false; // Reset the flag
                                        }
                                    });
                                    break;
                                }
                                // No items were loaded. Unless the service is down for
                                // maintenance, an alert offers a retry. A null error also reaches
                                // the alert, because null is not an instance of any class.
                                if (!(error instanceof Flap.ServiceDownForMaintenanceException)) {
                                    FlipboardManager.instance.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FLAlertDialog.Builder builder = new FLAlertDialog.Builder(activity).setTitle(R.string.oops_title)
                                                    .setMessage(R.string.failed_sections_dialog_message).setPositiveButton(R.string.ok, null);
                                            builder.setNegativeButton(R.string.retry_button, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The retry starts the build again on the same
                                                    // activity, which stays open for its dialogs.
                                                    startTocBuild(activity); // Try loading the TOC again
                                                }
                                            });
                                            activity.showAlertDialog(builder);
                                        }
                                    });
                                    // targetId is cleared on the calling thread, before the posted
                                    // alert is shown.
                                    TOCBuilder.targetId = null;
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }
}
