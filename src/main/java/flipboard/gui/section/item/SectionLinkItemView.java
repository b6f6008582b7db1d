/*
 * Shows a feed item that links to a section, with a cover image, title, author, description, a
 * follow button and an action bar. bindItem fills every child from the item and ties the follow
 * button to the user's section for the item's link. Action type 0 is forwarded to the action bar
 * for click wiring. setTopPadding and setIsFullBleed both overwrite the content container's top
 * padding, so whichever runs last decides it.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Format;
import flipboard.util.Load;

public class SectionLinkItemView extends FrameLayout implements SectionViewHolder {
    public FLMediaView imageView;
    public FLTextView nameView;
    public FLTextView authorView;
    public FLTextView descriptionView;
    public FollowButton followButton;
    public ItemActionBar itemActionBar;
    public ViewGroup contentContainer;

    private FeedItem item;

    public SectionLinkItemView(Context context) {
        super(context);
    }

    public SectionLinkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionLinkItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    @Override public final void bindItem(Section section, FeedItem item) {
        this.item = item;

        // The cover image is loaded with no placeholder.
        Load.with(getContext()).load(item.getCoverImage()).into(imageView);

        nameView.setText(item.getTitle());

        if (item.getAuthorDisplayName() != null) {
            // The author name is inserted into a localized "by author" format string. With no
            // author, the line is hidden.
            authorView.setText(Format.format(getResources().getString(R.string.by_author_format), item.getAuthorDisplayName()));
            authorView.setVisibility(View.VISIBLE);
        } else {
            authorView.setVisibility(View.GONE);
        }

        // The follow target comes from the item's section link, but the description comes from the
        // item's section.
        FeedSectionLink link = item.getDetailSectionLink();
        String description = null;
        if (item.getSection() != null) {
            description = item.getSection().getDescription();
        }

        if (description != null) {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // The button is reset before it is reconfigured, then drawn inverted to match the action
        // bar below.
        followButton.reset();
        followButton.setInverted(true);
        Section s = FlipboardManager.instance.getUser().getSectionForLink(link);
        Ad ad = item.getFlintAd();
        // When the item carries an ad, its metric values are attached to the followed section.
        if (ad != null) {
            s.setAdImpressionValues(ad.metricValues);
        }
        followButton.setSection(s);

        itemActionBar.setItem(section, item);
        itemActionBar.setInverted(true);
    }

    @Override public FeedItem getItem() {
        return item;
    }

    @Override public View getView() {
        return this;
    }

    public final View getActionView(int actionType) {
        switch (actionType) {
            // Only action type 0 is forwarded to the action bar; every other type yields null,
            // which setChildClickListener then skips.
            case 0:
                return itemActionBar.getActionView(actionType);
            default:
                return null;
        }
    }

    @Override public final void setChildClickListener(int actionType, OnClickListener listener) {
        View actionView = getActionView(actionType);
        if (actionView != null) {
            actionView.setOnClickListener(listener);
        }
    }

    public final boolean setTopPadding(int topPadding) {
        // Unlike the narrow post card, this view applies the padding and returns true.
        contentContainer.setPadding(0, topPadding, 0, 0);
        return true;
    }

    public final boolean hasFullBleed() {
        return false;
    }

    /**
     * Top padding comes from a dimension resource only for full bleed on a phone; in every other
     * case it is 0. Either way, any value set earlier by setTopPadding is replaced.
     */
    public void setIsFullBleed(boolean isFullBleed) {
        int topPadding = 0;
        if (isFullBleed && FlipboardApplication.instance.isPhone()) {
            Resources resources = getResources();
            topPadding = resources.getDimensionPixelSize(2131689531);
        }
        contentContainer.setPadding(0, topPadding, 0, 0);
    }
}
