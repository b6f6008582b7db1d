package flipboard.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.service.ConfigManager;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.util.ActivityUtil;

public class AboutActivity extends FlipboardActivity {
    /**
     * Filled in by the generated view binder during ButterKnife.bind, so these stay null until
     * onCreate binds them and cannot be private.
     */
    FLTextView flipboardVersion;
    FLTextView flipboardCopyright;
    FLTextView buildDate;
    FLTextView udid;
    FLTextView userId;

    /**
     * Number of down events in the current gesture sequence, plus the position of the latest down,
     * both used by dispatchTouchEvent.
     */
    private int tapCount;
    private float touchDownX;
    private float touchDownY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate may already have finished the activity; returning here skips inflating
        // and binding the layout.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.about);
        ButterKnife.bind(this);

        flipboardVersion.setText(Format.format("%s %s",
                getString(R.string.about_version), FlipboardApplication.getVersionName()));
        flipboardCopyright.setText(Format.format("%s", getString(R.string.about_copyright)));

        String buildDateString = AndroidUtil.getBuildDate(this);
        int minorVersion = FlipboardApplication.getMinorVersion();
        // Shows the build date followed by, for example, ", 7, release" for minor version 7.
        buildDate.setText(buildDateString + ", " + minorVersion + ", release");

        udid.setText(FlipboardManager.instance.getUdid());
        String uid = flipboardManager.getUser().uid;
        userId.setVisibility(View.GONE);
    }

    public void openTermsOfUse(View view) {
        String termsUrl = ConfigManager.getConfigSetting().TermsOfUseURLString;
        // A URL missing from the config makes the tap do nothing.
        if (termsUrl != null) {
            ActivityUtil.openUrl(this, termsUrl, null, null);
        }
    }

    public void openPrivacy(View view) {
        String privacyUrl = ConfigManager.getConfigSetting().PrivacyPolicyURLString;
        if (privacyUrl != null) {
            ActivityUtil.openUrl(this, privacyUrl, null, null);
        }
    }

    @Override
    public final String getPageName() {
        return "about";
    }

    public void openLicenses(View v) {
        ActivityUtil.openLicenses(this, getPageName());
    }

    // Click target bound to the logo view.
    void onClickFlipboardLogo() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Masking drops the pointer-index bits, and only the primary down and up are matched, so
        // secondary pointers are neither counted nor checked.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                tapCount++;
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Stroke one: a drag straight down of more than 400 px with under 50 px of
                // sideways drift is passed on and leaves tapCount at 1, so the next down counts as
                // 2.
                if (tapCount == 1 && Math.abs(ev.getX() - touchDownX) < 50 && ev.getY() > (touchDownY + 400)) {
                    return super.dispatchTouchEvent(ev);
                }
                // Stroke two: a drag right of more than 100 px with under 50 px of vertical drift
                // is consumed without a reset, so the next down makes 3; for example, down at
                // (10,500) and up at (150,520).
                if (tapCount == 2 && Math.abs(ev.getY() - touchDownY) < 50 && ev.getX() > (touchDownX + 100)) {
                    return true;
                }
                // Stroke three, the same rightward drag, opens the page, and the count is then
                // reset below.
                if (tapCount == 3 && (Math.abs(ev.getY() - touchDownY) < 50 && ev.getX() > (touchDownX + 100))) {
                    ActivityUtil.openUrl(this, "http://shortlink.example/about-android", null, null);
                }
                // Any other up after two or more downs resets the sequence and is swallowed.
                if (tapCount > 1) {
                    tapCount = 0;
                    return true;
                }
                tapCount = 0;
                break;
        }

        // While tapCount is above 1, every event is consumed and the activity's views never
        // receive it.
        if (tapCount > 1 || super.dispatchTouchEvent(ev)) {
            return true;
        }
        return false;
    }

}
