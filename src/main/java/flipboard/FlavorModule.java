/*
 * Supplies the flavor-specific pieces: push messaging goes to a GCM-backed manager, and the
 * first-launch screen is chosen by device type.
 */
package flipboard;

import android.content.Context;
import android.content.Intent;

import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gcm.GCMPushServiceManager;
import flipboard.service.PushServiceManager;

public class FlavorModule {
    public static PushServiceManager createPushServiceManager(Context context) {
        return new GCMPushServiceManager(context);
    }

    public static Intent createFirstLaunchIntent(Context context) {
        // Tablets start on the category picker, and every other device starts on the cover screen.
        if (FlipboardApplication.instance.isTablet()) {
            return new Intent(context, FirstLaunchCategoryPickerActivity.class);
        }
        return new Intent(context, FirstLaunchCoverActivity.class);
    }
}
