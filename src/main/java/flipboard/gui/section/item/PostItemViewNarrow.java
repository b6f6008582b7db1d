/*
 * Shows a feed item as a narrow card with an image, a title, an excerpt and a small attribution
 * bar pinned to the bottom. bindItem fills the children and sets their first visibility. onMeasure
 * then decides from the available height whether to keep the image with the title, or drop the
 * image to make room for the title and excerpt. onLayout stacks the visible children downward
 * using the gap that onMeasure read. Because onMeasure reads item and onLayout reads gap, the
 * order must be bindItem, then measure, then layout.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.section.AttributionSmall;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FLTextUtil;
import flipboard.util.Load;
import flipboard.util.SocialHelper;

public class PostItemViewNarrow extends FLViewGroup implements SectionViewHolder {

    /**
     * The four view fields are null until the generated binder fills them during onFinishInflate.
     */
    FLStaticTextView titleView;
    FLStaticTextView excerptView;
    FLMediaView imageView;
    AttributionSmall attributionView;

    private FeedItem item;
    /**
     * Taken from the context in onFinishInflate, so the view must be inflated in a
     * FlipboardActivity or the cast throws. The comments click handler passes it on.
     */
    FlipboardActivity activity;

    public PostItemViewNarrow(Context context) {
        super(context);
    }

    public PostItemViewNarrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostItemViewNarrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        activity = (FlipboardActivity) getContext();
        // Binding has to come before setTypeface, because titleView is still null until this call.
        ButterKnife.bind(this);
        titleView.setTypeface(FlipboardManager.instance.getBoldSerifTypeface());
    }

    /**
     * Title and excerpt are hidden here when the item has none; onMeasure shows the title again
     * when there is one, and an excerpt is shown again here.
     */
    @Override public void bindItem(final Section section, final FeedItem feedItem) {
        this.item = feedItem;
        this.setTag(feedItem);

        // The stripped title is what gets displayed. onMeasure tests the unstripped getTitle for
        // visibility and fit, so the two can differ.
        String title = feedItem.getStrippedTitle();
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(GONE);
        }

        String excerpt = feedItem.getStrippedExcerptText();
        // When the item has no excerpt of its own, the plain text of its primary item is used
        // instead.
        if (excerpt == null) {
            excerpt = feedItem.getPrimaryItem().getPlainText();
        }
        if (excerpt != null) {
            excerptView.setTextWithLanguage(excerpt, feedItem.getLanguage());
            excerptView.setVisibility(VISIBLE);
        } else {
            excerptView.setVisibility(GONE);
        }

        if (feedItem.hasImage()) {
            Image image = feedItem.getAvailableImage();
            if (image != null) {
                // A "nocrop" hint switches the image to FIT_CENTER. Without the hint, the scale
                // type is left as it already was.
                if (image.getOriginal_hints() != null && image.getOriginal_hints().contains("nocrop")) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                Load.with(getContext()).load(image).placeholder(R.drawable.search_magazine_placeholder).into(imageView);
            }
            // The view is made visible whenever hasImage is true, even if getAvailableImage
            // returned null and nothing was loaded.
            imageView.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(GONE);
        }

        attributionView.setItem(section, feedItem);
        // A new listener on every bind replaces the previous one, so taps always open comments for
        // the current item and section.
        attributionView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                SocialHelper.openComments(feedItem, section, activity, "layout_button");
            }
        });
    }

    /**
     * Read from a dimension resource on each measure. It serves as the side inset, the top inset
     * and the vertical spacing in onLayout.
     */
    private int gap;

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Resources resources = getContext().getResources();
        gap = resources.getDimensionPixelSize(2131689561);

        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // The view claims the full size of both specs whatever their mode.
        setMeasuredDimension(width, height);

        // The attribution is measured first, because its height is reserved at the bottom before
        // the image and text share what is left.
        measureChildView(attributionView, widthMeasureSpec, heightMeasureSpec);
        int remainingHeight = height - attributionView.getMeasuredHeight();

        imageView.measure(
                View.MeasureSpec.makeMeasureSpec(width - gap * 2, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(remainingHeight, View.MeasureSpec.AT_MOST)
        );
        // Example: height 600, attribution 80 and gap 10 give 520 for the image. An image measured
        // at 300 leaves 520 - 310 = 210 for the title.
        int remainingHeightAfterImage = remainingHeight - (imageView.getMeasuredHeight() + gap);

        String title = item.getTitle();
        titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        // The title is hidden here when there is none, which also sends control to the else
        // branch. When a title exists but textFits rejects it for its max lines and text size in
        // the height left, the image is dropped.
        if (title != null && !FLTextUtil.textFits(1.6, width, title.length(), titleView.getMaxLines(), (int) titleView.getTextSize(), remainingHeightAfterImage)) {
            // The title doesn't fit in the space left below the image. Don't use the image.
            imageView.setVisibility(View.GONE);
            // The image's height and gap are given back. In the example, 210 + 310 = 520 is then
            // available to the title.
            remainingHeightAfterImage += imageView.getMeasuredHeight() + gap;
            titleView.measure(View.MeasureSpec.makeMeasureSpec(width - gap * 2, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(remainingHeightAfterImage, View.MeasureSpec.AT_MOST));
            int remainingHeightAfterTitle = remainingHeightAfterImage - (titleView.getMeasuredHeight() + gap);
            // An excerpt is kept only if at least one text size of height remains. Example: 520 -
            // (title 100 + 10) = 410, which is at least a 14px text size, so the excerpt is
            // measured to exactly 410.
            if (remainingHeightAfterTitle >= excerptView.getTextSize()) {
                excerptView.measure(View.MeasureSpec.makeMeasureSpec(width - gap * 2, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(remainingHeightAfterTitle, View.MeasureSpec.EXACTLY));
            } else {
                excerptView.setVisibility(GONE);
            }
        } else {
            // Here the title fits below the image, or there is no title. The image stays as
            // bindItem left it, and the excerpt is always hidden, so an excerpt only appears when
            // the image is dropped.
            if (titleView.getVisibility() != View.GONE) {
                titleView.measure(View.MeasureSpec.makeMeasureSpec(width - gap * 2, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(remainingHeightAfterImage, View.MeasureSpec.AT_MOST));
            }
            excerptView.setVisibility(GONE);
        }
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The side inset and top start both reuse gap from the last measure pass.
        int paddingLeft = gap;
        int paddingTop = gap;

        // attribution
        layoutChildFromBottom(attributionView, bottom - top, 0, attributionView.getMeasuredWidth(), Gravity.CENTER);

        // image
        if (imageView.getVisibility() == View.VISIBLE) {
            // Each visible child moves the top cursor down by its measured height plus one gap.
            layoutChild(imageView, paddingLeft, paddingTop, paddingTop + imageView.getMeasuredHeight(), Gravity.CENTER);
            paddingTop += imageView.getMeasuredHeight() + gap;
        }

        // title
        if (titleView.getVisibility() != View.GONE) {
            layoutChild(titleView, paddingLeft, paddingTop, paddingTop + titleView.getMeasuredHeight(), Gravity.CENTER);
            paddingTop += titleView.getMeasuredHeight() + gap;
        }

        // excerpt
        layoutChild(excerptView, paddingLeft, paddingTop, paddingTop + excerptView.getMeasuredHeight(), Gravity.CENTER);
    }

    @Override public FeedItem getItem() {
        return item;
    }

    @Override public View getView() {
        return this;
    }

    /**
     * No action views are offered, so setChildClickListener has nothing to attach to.
     */
    public final View getActionView(int actionType) {
        return null;
    }

    @Override public final void setChildClickListener(int actionType, OnClickListener listener) {
        // Not implemented
    }

    /**
     * Returns false and leaves the padding unchanged.
     */
    public final boolean setTopPadding(int topPadding) {
        return false;
    }

    /**
     * Always reports that the card is not full-bleed.
     */
    public final boolean hasFullBleed() {
        return false;
    }
}
