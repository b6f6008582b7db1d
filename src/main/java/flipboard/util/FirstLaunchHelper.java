/*
 * Shows the one-off messages and warning dialogs at app startup and records first-launch usage
 * events. showStartupDialogs shows at most one message flagged in the launch intent or in
 * settings. It then calls scheduleStartupDialogs, at once or when the user taps OK. That method
 * posts a delayed check that may show one wrong-date or incompatible-OS warning, throttled by
 * timestamps that shouldShowWarning keeps in settings preferences. The static scheduled flag keeps
 * a second check from being posted. The other methods build a clickable skip link, add the default
 * topic sections to the user, and submit first-launch UsageEvents.
 */
package flipboard.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.FlipboardApplicationKt;
import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventDataType;

import java.util.List;

public class FirstLaunchHelper {
    /**
     * Set when a check is posted and cleared only when that check finds the activity not resumed,
     * so after one check runs, later calls post nothing while the class stays loaded.
     */
    static boolean scheduled;

    /**
     * Shows the same date message as the scheduled check, but without the throttling of
     * shouldShowWarning.
     */
    public static void showDateDialog(final FlipboardActivity activity) {
        FLAlertDialogFragment f = new FLAlertDialogFragment();
        f.setPositiveButton(R.string.ok);
        f.setMessageResource(R.string.oops_incorrect_date);
        f.show(activity.getSupportFragmentManager(), "date");
    }

    public static void showStartupDialogs(final FlipboardActivity activity) {
        Intent intent = activity.getIntent();
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // The extra is removed before the dialog is shown, so a later call with the same
            // intent does not show it again. The dialog cannot be cancelled, so the warning check
            // is posted only after OK.
            intent.removeExtra("extra_show_invite_dialog");

            FLAlertDialogFragment f = new FLAlertDialogFragment();
            f.setTitleResource(R.string.accounts_required);
            f.setMessageResource(R.string.accounts_required_message);
            f.setPositiveButton(R.string.ok);
            f.cancelable = false;

            f.listener = new FLDialogAdapter() {
                @Override
                public final void onPositiveClicked(DialogFragment dialog) {
                    FirstLaunchHelper.scheduleStartupDialogs(activity, 300L);
                }
            };

            f.show(activity.getSupportFragmentManager(), "account_required");
        } else if (FlipboardManager.instance.getSettingsPreferences().getBoolean("show_firstlaunch_smartlink_message", false)) {
            // The flag is removed as soon as it is read, so the smartlink message appears once.
            FlipboardManager.instance.getSettingsPreferences().edit().remove("show_firstlaunch_smartlink_message").apply();

            FLAlertDialogFragment f = new FLAlertDialogFragment();
            f.setTitleResource(R.string.smartlink_sign_in_title);
            f.setMessageResource(R.string.smartlink_signed_in);
            f.setPositiveButton(R.string.ok);
            f.cancelable = false;

            f.listener = new FLDialogAdapter() {
                @Override
                public final void onPositiveClicked(DialogFragment dialog) {
                    super.onPositiveClicked(dialog);
                    FirstLaunchHelper.scheduleStartupDialogs(activity, 300L);
                }
            };

            f.show(activity.getSupportFragmentManager(), "smartlink_message");

        } else {
            // With no message to show, the check waits 1500 ms; after a message's OK it waits 300
            // ms.
            scheduleStartupDialogs(activity, 1500L);
        }
    }

    public static void scheduleStartupDialogs(final FlipboardActivity activity, long delayMillis) {
        if (!scheduled) {
            scheduled = true;
            FlipboardManager.instance.postDelayed(delayMillis, new Runnable() {
                @Override
                public void run() {
                    // If the activity is no longer resumed when the check runs, the flag is
                    // cleared so that a later call can schedule again.
                    if (!activity.resumed) {
                        scheduled = false;
                        return;
                    }

                    FLAlertDialogFragment f;
                    // The date warning comes first. The compat warning is tried only when the date
                    // warning is not shown, so each run shows at most one dialog.
                    if (!FlipboardApplication.instance.isAfterCutoff() && shouldShowWarning("date")) {
                        f = new FLAlertDialogFragment();
                        f.setPositiveButton(R.string.ok);
                        f.setMessageResource(R.string.oops_incorrect_date);
                        f.show(activity.getSupportFragmentManager(), "date");
                    } else if (!FlipboardApplication.instance.getDeviceCapable() && shouldShowWarning("compat")) {
                        f = new FLAlertDialogFragment();
                        f.setPositiveButton(R.string.ok);
                        f.setMessageResource(R.string.incompatible_os);
                        f.show(activity.getSupportFragmentManager(), "incompatible");
                    }
                }
            });
        }
    }

    /**
     * Allows a warning at most once a week per key and at most once a day across all keys. A true
     * result also writes both timestamps, so a call uses up the slot. For example, "date" warned 3
     * days ago gives false; "compat" never warned but another warning 2 hours ago also gives
     * false. Zero means never warned.
     */
    static boolean shouldShowWarning(String key) {
        boolean show = false;
        long now = System.currentTimeMillis();
        long oneWeek = 86400000L * 7L;
        long oneDay = 86400000L;
        long lastWarned = FlipboardManager.instance.getSettingsPreferences().getLong("warned_" + key, 0L);
        if (lastWarned <= 0L || now >= (lastWarned + oneWeek)) {
            long lastWarning = FlipboardManager.instance.getSettingsPreferences().getLong("warned_last", 0L);
            if (lastWarning <= 0L || now >= lastWarning + oneDay) {
                FlipboardManager.instance.getSettingsPreferences().edit()
                        .putLong("warned_last", now)
                        .putLong("warned_" + key, now)
                        .apply();
                show = true;
            }
        }
        return show;
    }

    public static boolean showNoNetworkDialogIfOffline(FlipboardActivity activity) {
        // Returns true, after showing the no-network dialog, only when no connection is allowed.
        boolean isOffline = true;
        if (!NetworkManager.INSTANCE.isConnectionAllowed()) {
            FLAlertDialogFragment f = new FLAlertDialogFragment();
            f.setTitleResource(R.string.load_web_page_no_network);
            f.setMessageResource(R.string.oops_message);
            f.setPositiveButton(R.string.ok);
            f.show(activity.getSupportFragmentManager(), "no_network");
        } else {
            isOffline = false;
        }
        return isOffline;
    }

    /**
     * Adds a "skip" link to a {@link TextView}.
     */
    public static void linkifyText(TextView textView, final View.OnClickListener listener) {
        String skipMessage = FlipboardApplication.instance.getString(R.string.onboard_skip_link_message);
        String skipText = FlipboardApplication.instance.getString(R.string.onboard_skip_link);
        String message = Format.format(skipMessage, skipText);

        SpannableString ss = new SpannableString(message);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (listener != null) {
                    listener.onClick(widget);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the link colored by the ForegroundColorSpan but without an underline.
                ds.setUnderlineText(false);
            }
        };
        int totalLen = message.length();
        int skipLen = skipText.length();
        // The link span covers the last skipLen characters, so the skip text must come at the end
        // of the formatted message: with "Not now? Skip" (13 chars) and "Skip" (4), the span runs
        // from 9 to 13.
        int start = totalLen - skipLen;
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(textView.getContext(), R.color.white_translucent_medium)), start, start + skipLen, 0);
        ss.setSpan(clickableSpan, start, start + skipLen, 0);

        // A ClickableSpan gets taps only when the TextView uses LinkMovementMethod.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(ss, TextView.BufferType.SPANNABLE);

        // Clicking anywhere on the text view triggers the link
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickableSpan.onClick(view);
            }
        });
    }

    /**
     * Does nothing if either the config or its default section list is null. Otherwise it adds
     * each default section in list order, with true as the third addSection argument only for the
     * last one.
     */
    public static void addTopicPickerSections() {
        ConfigFirstLaunch config = FlipboardManager.instance.loadFirstLaunchConfig();
        if (config != null) {
            List<FirstRunSection> defaultSections = config.TopicPickerDefaultSections;
            if (defaultSections != null) {
                User user = FlipboardManager.instance.getUser();
                int sectionCount = defaultSections.size();
                for (int i = 0; i < sectionCount; i++) {
                    FirstRunSection sectionInfo = defaultSections.get(i);
                    Section section = new Section(sectionInfo, sectionInfo.title);
                    user.addSection(section, true, i == sectionCount - 1, "firstlaunch", null);
                }
            }
        }
    }

    public static void trackConnectTap(boolean attachedToForm, boolean isSignIn, String navFrom, AccountHelper.SignInMethod provider) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.firstlaunch);
        // A tap from a form records signin or signup and an unknown method; otherwise it records
        // navFrom and the current user's sign-in method.
        if (attachedToForm) {
            event.set(CommonEventData.nav_from, isSignIn ? "signin" : "signup");
            event.set(CommonEventData.method, UsageEvent.MethodEventData.unknown);
        } else {
            event.set(CommonEventData.nav_from, navFrom);
            event.set(CommonEventData.method, getSignInMethodData());
        }
        event.set(CommonEventData.target_id, provider);
        event.set(CommonEventData.type, EventDataType.connect);
        event.submit();
    }

    public static void trackConnectEnter(boolean attachedToForm, boolean isSignIn, String pageName, String source) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
        if (attachedToForm) {
            event.set(CommonEventData.nav_from, isSignIn ? "signin" : "signup");
            event.set(CommonEventData.method, UsageEvent.MethodEventData.unknown);
        } else {
            event.set(CommonEventData.nav_from, source);
            event.set(CommonEventData.method, getSignInMethodData());
        }
        event.set(CommonEventData.type, EventDataType.connect);
        event.set(CommonEventData.url, pageName);
        event.submit();

        // Besides the usage event, a Firebase event named "signin" or "signup" records the source
        // and the page name as medium.
        Bundle b = new Bundle();
        b.putString("source", source);
        b.putString("medium", pageName);
        FlipboardApplicationKt.getFirebaseAnalytics().logEvent(isSignIn ? "signin" : "signup", b);
    }

    public static void trackConnectExit(
            boolean form, boolean isSignIn, String pageName, String source, AccountHelper.SignInMethod provider, boolean existingUser,
            AccountHelper.UserCredential credential, int success) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
        if (form) {
            event.set(CommonEventData.nav_from, isSignIn ? "signin" : "signup");
        } else {
            event.set(CommonEventData.nav_from, source);
        }
        UsageEvent.MethodEventData methodEventData;
        // A success of 0 uses the same method rule as the tap event; any other value records a new
        // or existing user. SmartLock details are added only when success is exactly 1 and the
        // credential came from SmartLock.
        if (success == 0) {
            methodEventData = form ? UsageEvent.MethodEventData.unknown : getSignInMethodData();
        } else {
            methodEventData = (existingUser ? UsageEvent.MethodEventData.existing_user : UsageEvent.MethodEventData.new_user);
        }
        event.set(CommonEventData.method, methodEventData);
        event.set(CommonEventData.target_id, provider);
        event.set(CommonEventData.type, EventDataType.connect);
        event.set(CommonEventData.success, success);

        if (success == 1 && credential != null && credential.fromSmartLock) {
            event.set(CommonEventData.partner_id, "smartlock");
            event.set(CommonEventData.item_type, credential.fromSavedCredentials ? "saved_credential" : "sign_in_hint");
        }
        event.set(CommonEventData.url, pageName);
        event.submit();
    }

    public static UsageEvent createCategoryEvent(UsageEvent.EventAction action) {
        // Onboarding state 2 records new_user, and any other state records the user's sign-in
        // method; state 3 alone sets nav_from to "home_carousel".
        int onboardingState = OnboardingTracker.getOnboardingState();
        return UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
            .set(UsageEvent.CommonEventData.method,
                    onboardingState == 2 ? UsageEvent.MethodEventData.new_user : FirstLaunchHelper.getSignInMethodData())
            .set(UsageEvent.CommonEventData.nav_from, onboardingState == 3 ?
                    "home_carousel" : "firstlaunch");
    }

    public static UsageEvent.MethodEventData getSignInMethodData() {
        User user = FlipboardManager.instance.getUser();
        UsageEvent.MethodEventData methodEventData;
        // Gives unknown until the user is ready; a ready user gives anonymous_user if read-only,
        // else existing_user.
        if (user.isReady()) {
            methodEventData = user.isReadOnly() ? UsageEvent.MethodEventData.anonymous_user : UsageEvent.MethodEventData.existing_user;
        } else {
            methodEventData = UsageEvent.MethodEventData.unknown;
        }
        return methodEventData;
    }
}
