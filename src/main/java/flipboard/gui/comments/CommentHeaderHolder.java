/*
 * Fills a comment-list header with an author avatar, title, caption and a social-stats line from a
 * section and feed item; updateCommentary rebinds the same views from a fresh commentary result.
 * The stats line joins a relative date and like, repost and comment counts with the separator
 * string, and for Twitter items adds tappable Share and Like links. A Like tap flips the local
 * liked flag and hands off to the OnLikeToggle callback. refreshSocialStats rebuilds the stats
 * line on the main thread from the stored feed item.
 */
package flipboard.gui.comments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.CommentaryObject;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.Load;
import flipboard.util.SocialHelper;
import flipboard.util.TimeUtil;

public class CommentHeaderHolder extends RecyclerView.ViewHolder {
    private OnLikeToggle likeToggle;
    private FlipboardActivity activity;
    private Section section;
    private FeedItem feedItem;
    /**
     * Set from the item on bind and flipped on each Like tap; the Like label itself is chosen from
     * item.isLiked, not from this flag.
     */
    private boolean liked;

    FLMediaView avatarView;
    AttributionBadgeView badgeView;
    TextView titleView;
    TextView captionView;
    FLTextView socialStatsView;
    String separator;
    String unlikeText;
    String likeText;
    String shareText;

    public CommentHeaderHolder(OnLikeToggle likeToggle, View v) {
        super(v);
        this.likeToggle = likeToggle;
        // Fills the view and string fields, which stay null until this call.
        ButterKnife.bind(this, v);
        // The view's context must resolve to a FlipboardActivity, or this cast fails.
        activity = (FlipboardActivity) AndroidUtil.getActivity(v.getContext());
    }

    public final void bind(Section section, FeedItem item) {
        this.section = section;
        feedItem = item;
        liked = item.isLiked();
        bindAvatar(feedItem);
        bindTitle(feedItem);
        bindCaption(item);
        bindSocialStats(item, feedItem.getCommentary().likeCount, feedItem.getCommentary().shareCount, feedItem.getCommentary().commentCount);
        if ("twitter".equals(item.getService())) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setAttribution(AttributionBadgeView.AttributionType.TWEET);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * A null object or a result without an item leaves the holder untouched; otherwise the views
     * are rebound, keeping the section, badge and liked flag from the last bind.
     */
    public final void updateCommentary(CommentaryObject object) {
        if (object != null) {
            CommentaryResult.Item item = object.getCommentaryResultItem();
            if (item != null) {
                feedItem = item.item;
                bindAvatar(feedItem);
                bindTitle(feedItem);
                bindCaption(feedItem);
                bindSocialStats(feedItem, item.likeCount, item.shareCount, item.commentCount);
            }
        }
    }

    private void bindAvatar(FeedItem item) {
        // The letter avatar built from the author's name is the placeholder while the image loads,
        // and the avatar itself when there is no image URL.
        Drawable letterBitmap = ItemDisplayUtil.getAvatarDrawable(activity, item.getAuthorDisplayName(), 40);
        if (item.getAuthorImage() != null && item.getAuthorImage().getSmallestUrl() != null) {
            Load.with(activity)
                    .load(item.getAuthorImage().getSmallestUrl())
                    .circleCrop().placeholder(letterBitmap).into(avatarView);
        } else {
            avatarView.setDrawable(letterBitmap);
        }
    }

    private void bindTitle(FeedItem item) {
        titleView.setText(ItemDisplayUtil.getTitleText(activity, item));
        // Needed so clickable spans in the title text respond to taps.
        titleView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindCaption(FeedItem item) {
        // A null item or empty text hides the caption entirely.
        if (item == null || TextUtils.isEmpty(item.getText())) {
            captionView.setVisibility(View.GONE);
        } else {
            captionView.setVisibility(View.VISIBLE);
            captionView.setText(FLTextUtil.getStyledText(item.getText(), item.getSectionLinks(), null, null,
                    "socialCard"));
        }
    }

    final void bindSocialStats(final FeedItem item, int likes, int reposts, int comments) {
        if (item == null) {
            socialStatsView.setVisibility(View.GONE);
        } else {
            socialStatsView.setVisibility(View.VISIBLE);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Dates are stored in seconds and multiplied by 1000 for milliseconds; a date of zero
            // or less is left out.
            if (item.getDateCreated() > 0) {
                builder.append(TimeUtil.formatRelativeTime(this.itemView.getContext(), (item.getDateCreated() * 1000L), true));
            }
            // Each nonzero count is added after a separator using its singular or plural string;
            // zero counts are skipped. E.g. 0 likes, 2 reposts and 1 comment add only the repost
            // and comment texts.
            if (likes > 0) {
                builder.append(separator);
                builder.append(ItemDisplayUtil.formatCount(activity.getResources(), likes, R.string.like_count_singular, R.string.like_count_plural));
            }
            if (reposts > 0) {
                builder.append(separator);
                builder.append(ItemDisplayUtil.formatCount(activity.getResources(), reposts, R.string.repost_count_singular, R.string.repost_count_plural));
            }
            if (comments > 0) {
                builder.append(separator);
                builder.append(ItemDisplayUtil.formatCount(activity.getResources(), comments, R.string.comment_count_singular, R.string.comment_count_plural));
            }
            // Only Twitter items get the Share and Like links, each a clickable span drawn black
            // without an underline.
            if ("twitter".equals(item.getService())) {
                builder.append(separator);
                SpannableString share = new SpannableString(shareText);
                share.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        SocialHelper.shareItem((FlipboardActivity) widget.getContext(),
                                section,
                                item,
                                "social_card");
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                        ds.linkColor = Color.BLACK;
                    }
                }, 0, share.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(share);
                builder.append(separator);
                // The label is fixed when the line is built; a tap does not rewrite it, so it
                // changes on the next bind or refresh.
                SpannableString like = new SpannableString(item.isLiked() ? unlikeText : likeText);
                like.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        liked = !liked;
                        likeToggle.onToggle(activity);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                        ds.linkColor = Color.BLACK;
                    }
                }, 0, like.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(like);
            }
            socialStatsView.setText(builder);
            // The movement method lets the Share and Like links receive taps.
            socialStatsView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Posts to the main thread because it touches views, reading counts from the stored feedItem's
     * commentary when the task runs.
     */
    public final void refreshSocialStats() {
        FlipboardManager.instance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                bindSocialStats(feedItem, feedItem.getCommentary().likeCount, feedItem.getCommentary().shareCount, feedItem.getCommentary().commentCount);
            }
        }
        );
    }

    /**
     * Called when the Like link is tapped, after the holder flips its liked flag.
     */
    public interface OnLikeToggle {
        void onToggle(FlipboardActivity activity);
    }
}
