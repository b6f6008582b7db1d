package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;
import flipboard.util.HappyUser;
import flipboard.util.HelpshiftHelper;

/**
 * The card that asks a happy user (HappyUser) to rate the app: yes opens the app's store page, no
 * thanks offers the help desk instead; either answer is kept under HappyUser.rateStateKey.
 */
public class RateMeItemView extends LinearLayout implements SectionViewHolder {
    View yesButton;
    View noButton;
    View messageView;
    TextView afterTopTextView;
    TextView afterBottomTextView;
    FLTextView supportText;

    private FeedItem item;

    public RateMeItemView(Context context) {
        super(context);
    }

    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // Bound once the children exist; the fields and handlers here come from them.
        ButterKnife.bind(this);
    }

    @Override public FeedItem getItem() {
        return item;
    }

    @Override public View getView() {
        return this;
    }

    @Override public void bindItem(Section section, FeedItem item) {
        this.item = item;
        setTag(item);
    }

    /** Yes: the answer is kept and the app's store page opens; the card thanks the user. */
    void rateMe(View view) {
        // The answer is kept before the store page opens, so leaving the app doesn't lose it.
        saveAnswer(HappyUser.rateYes);
        showAfter(R.string.rate_me_thanks_title, R.string.rate_me_thanks_message, false);
        // The store URL is a format string filled with the app's package name.
        ActivityUtil.openUrl(getContext(), getResources().getString(R.string.rate_me_store_url, getContext().getPackageName()), null, null);
    }

    /** No thanks: the answer is kept; the card offers the help desk. */
    void noThanks(View view) {
        saveAnswer(HappyUser.rateNo);
        showAfter(R.string.rate_me_no_thanks_title, R.string.rate_me_no_thanks_message, true);
    }

    /** Support: opens the help desk. */
    void support(View view) {
        // The view's context must be an Activity; any other context makes this cast throw.
        HelpshiftHelper.showHelp((Activity) getContext(), "rate_me");
    }

    private void saveAnswer(String answer) {
        // apply() changes the in-memory settings at once and writes to disk in the background.
        FlipboardManager.instance.getSettingsPreferences().edit().putString(HappyUser.rateStateKey, answer).apply();
    }

    private void showAfter(int top, int bottom, boolean showSupport) {
        // The question and both buttons go, so this card can't be answered twice.
        messageView.setVisibility(GONE);
        yesButton.setVisibility(GONE);
        noButton.setVisibility(GONE);
        afterTopTextView.setText(top);
        afterTopTextView.setVisibility(VISIBLE);
        afterBottomTextView.setText(bottom);
        afterBottomTextView.setVisibility(VISIBLE);
        // The help desk link shows only after no thanks.
        supportText.setVisibility(showSupport ? VISIBLE : GONE);
    }
}
