/*
 * Shows a section's cover: a background image, a title, a subtitle, a contributor line with
 * face-pile avatars, an invite button, an info line, metrics and a privacy icon, all measured and
 * placed by hand. ButterKnife fills the child fields in onFinishInflate. bindItem or setItem then
 * stores the section and item, fills the text, posts the background load and applies cached or
 * freshly fetched metrics. When the view is attached with an item, it listens for contributor
 * updates for its section and asks the section to fetch contributors, and each new list goes to
 * setContributors. The item, the section and contributorCount are shared with the click listeners,
 * which read them at tap time.
 */
package flipboard.gui.section.cover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.MetricBar;
import flipboard.gui.comments.OverlappingFacePileView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.gui.section.item.SectionViewHolder;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.service.Account;
import flipboard.service.ConfigManager;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.activities.FlipboardActivity;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.ViewExtensionsKt;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.functions.Function1;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Handles displaying a specific Cover on a section
 */
public class SectionCover extends FLViewGroup implements SectionViewHolder {

    /**
     * This field and the others down to privacyIcon are assigned by SectionCover$$ViewBinder
     * during ButterKnife.bind in onFinishInflate, so they are null until inflation finishes.
     */
    protected FLMediaView backgroundImageView;
    protected View bottomGradient;

    protected FLTextView titleTextView;
    protected FLTextView subtitleTextView;
    protected LinearLayout contributorInfo;
    protected FLTextView authorTextView;
    protected OverlappingFacePileView contributorAvatars;
    /**
     * Shown only when setContributors finds that the user may invite; InviteShareAction hides it
     * while the share screen is being started.
     */
    View inviteButton;

    protected FLTextView infoTextView;
    protected MetricBar metricBar;
    protected View privacyIcon;

    /**
     * Only whether it is null matters: when it is set, setBackgroundImageView fetches the bitmap
     * itself instead of loading straight into the view.
     */
    private OnSectionCoverReadyListener sectionCoverReadyListener;
    /**
     * Set by bindItem or, if still null, taken from the section's cover item in setItem;
     * attaching, the background, the text and the metrics are all skipped while it is null.
     */
    FeedItem item;
    Section section;
    /**
     * Size of the last list given to setContributors; the contributor-info click opens the
     * contributors screen when this is above 1, and the profile link otherwise.
     */
    int contributorCount = 0;

    /**
     * Declares no methods, so a listener here acts only as a flag for setBackgroundImageView.
     */
    public interface OnSectionCoverReadyListener {
    }

    public SectionCover(Context context) {
        super(context);
    }

    public SectionCover(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionCover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Binding must come first, because the lines below dereference the bound views.
        ButterKnife.bind(this);

        Context context = getContext();
        metricBar.setUnselectedTextColor(ContextCompat.getColor(context, R.color.white));
        bottomGradient.setBackground(ItemDisplayUtil.createGradientDrawable(ContextCompat.getColor(context, R.color.black), 80));
        contributorAvatars.setAvatarSize(getResources().getDimensionPixelSize(R.dimen.facepile_avatar_size_nonprofile));

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Every child is measured with no width or height counted as used, except metricBar.
        measureChildWithMargins(backgroundImageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(contributorInfo, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(infoTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(privacyIcon, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // metricBar counts the privacy icon's measured width as used, so the two fit side by side
        // on one row; for that, privacyIcon must be measured before it.
        measureChildWithMargins(metricBar, widthMeasureSpec, measuredWidthOf(privacyIcon), heightMeasureSpec, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in this view's own coordinates, so the background fills it wherever
        // the cover sits in its parent.
        backgroundImageView.layout(0, 0, r - l, b - t);
        // The gradient covers the bottom of the cover, as tall as it measured.
        bottomGradient.layout(0, (b - t) - bottomGradient.getMeasuredHeight(), r - l, b - t);

        int paddingLeft = getPaddingLeft();
        // This is the x coordinate of the right content edge, not the size of the padding.
        int paddingRight = (r - l) - getPaddingRight();

        // The value returned by each call is added to the running offset given to the next, so the
        // title, subtitle and contributor info stack downward in that order.
        int usedVerticalSpace = 0;
        usedVerticalSpace += layoutChildFromTop(titleTextView, usedVerticalSpace, paddingLeft, paddingRight, Gravity.START);
        usedVerticalSpace += layoutChildFromTop(subtitleTextView, usedVerticalSpace, paddingLeft, paddingRight, Gravity.START);
        usedVerticalSpace += layoutChildFromTop(contributorInfo, usedVerticalSpace, paddingLeft, paddingRight, Gravity.START);

        // The offset restarts at the bottom content edge; infoTextView takes the lowest row, and
        // metricBar and privacyIcon share the row above it, one at the start and one at the end.
        usedVerticalSpace = (b - t) - getPaddingBottom();
        usedVerticalSpace -= layoutChildFromBottom(infoTextView, usedVerticalSpace, paddingLeft, paddingRight, Gravity.CENTER_HORIZONTAL);
        layoutChildFromBottom(metricBar, usedVerticalSpace, paddingLeft, paddingRight, Gravity.START);
        layoutChildFromBottom(privacyIcon, usedVerticalSpace, paddingLeft, paddingRight, Gravity.END);
    }

    /**
     * @param section the section item belongs to
     * @param item    an item to be displayed
     */
    @Override
    public final void bindItem(Section section, FeedItem item) {
        // The item is stored before setItem runs, so setItem keeps it instead of falling back to
        // the section's cover item.
        this.item = item;
        setItem(section);
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * The cover exposes no child items: the lookup returns null, the listener request is ignored,
     * and the visibility and collapse checks report false.
     */
    @Override
    public final View findChildViewById(int id) {
        return null;
    }

    @Override
    public final void setChildClickListener(int itemIndex, OnClickListener listener) {
    }

    @Override
    public final boolean isChildVisibleAt(int itemIndex) {
        return false;
    }

    @Override
    public final boolean isChildCollapsed() {
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With no item, nothing subscribes and no contributors are fetched, so bindItem or setItem
        // must run before attach for the contributor line to fill.
        if (item == null) return;

        // Keeps only ContributorsUpdated events for a section matching this one and maps each to
        // the item's contributor list. distinctUntilChanged skips a list equal to the previous
        // one, and the result is observed on the main thread because setContributors changes
        // views.
        Section.sectionEventBus.events()
                .filter(o -> o instanceof Section.SectionEvent.ContributorsUpdated &&
                        ((Section.SectionEvent) o).getSection().matches(section))
                .compose(BindTransformer.create(this))
                .map(o -> ItemDisplayUtil.getContributors(((Section.SectionEvent) o).getSection(), item))
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<Contributor>>() {
                    public void onNext(List<Contributor> contributors) {
                        setContributors(contributors);
                    }
                });

        // The fetch is requested after subscribing, so the update it produces is not missed.
        section.fetchContributors();
    }

    public void setItem(Section section) {
        this.section = section;
        if (item == null) {
            this.item = section.getCoverItem();
        }

        // The privacy icon appears for any section that is not a public magazine.
        if (section.isPublicMagazine()) {
            privacyIcon.setVisibility(GONE);
        } else {
            privacyIcon.setVisibility(VISIBLE);
        }

        if (item != null) {
            // post delays the image load until queued work such as layout has run, so
            // backgroundImageView may already have a size when its size is read.
            post(new Runnable() {
                @Override
                public void run() {
                    setBackgroundImageView(item);
                }
            });

            // Cached metrics are used only if present and the item reports no fetch due at the
            // current time. Otherwise commentary is fetched for this one activity id, and the
            // metrics are applied on the main thread; errors and null metrics leave the bar
            // unchanged.
            if (item.getCommentary().getProfileMetrics() != null && !item.shouldFetchActivity(System.currentTimeMillis())) {
                setProfileMetrics(item.getCommentary().getProfileMetrics());
            } else {
                List<String> itemActivityId;
                itemActivityId = Collections.singletonList(item.getItemActivityId());
                FlipboardManager.instance.fetchCommentary(itemActivityId, new Flap.CommentaryObserver() {
                    @Override
                    public final void onResult(CommentaryResult commentaryResult) {
                        final List<Metric> metrics = commentaryResult.getProfileMetrics();
                        if (metrics != null) {
                            FlipboardManager.instance.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    setProfileMetrics(metrics);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onError(String errorMessage) {
                    }
                });
            }


            String title = item.getTitle();
            if (!JavaUtil.isNullOrEmpty(title)) {
                // Allows 32dp on each side, so at a density of 2 this is 128px.
                int extraPadding = AndroidUtil.dpToPx(32.0F, getContext()) * 2;
                // The header size is converted to dp because applyTextSize below uses dip units;
                // at 28dp, for example, minTextSize is (int) 23.8 = 23, so sizes 28 down to 23 are
                // tried.
                int originalTextSize = AndroidUtil.pxToDp(getResources().getDimensionPixelSize(R.dimen.text_size_header), getContext());
                int minTextSize = (int) (originalTextSize * 0.85f);
                // Hidden while the trial sizes are applied and measured, then shown once a size is
                // settled.
                titleTextView.setVisibility(INVISIBLE);
                titleTextView.setText(title);
                // shrink the title until it fits on the screen, down to the minimum size
                for (int textSize = originalTextSize; textSize >= minTextSize; textSize--) {
                    titleTextView.applyTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                    // With unspecified specs the title is measured at its natural, unconstrained
                    // width.
                    titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    if (titleTextView.getMeasuredWidth() + extraPadding < AndroidUtil.getScreenWidth()) {
                        break;
                    }
                    // Each size that does not fit is reset to the original, so if none from
                    // original to minimum fits, the title keeps originalTextSize rather than the
                    // smallest size tried.
                    titleTextView.applyTextSize(TypedValue.COMPLEX_UNIT_DIP, originalTextSize);
                }
                titleTextView.setVisibility(VISIBLE);
            } else {
                titleTextView.setVisibility(GONE);
            }
            ViewExtensionsKt.setTextOrGone(subtitleTextView, item.getDescription());
        }

        // The listener reads contributorCount and the section when tapped, so it follows the
        // latest setContributors call. With more than one contributor it opens the contributors
        // screen only if the section's contributor list is nonempty; otherwise it opens the
        // profile section link, and does nothing when there is no link.
        contributorInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contributorCount > 1) {
                    if (section.getContributors() != null && !section.getContributors().isEmpty()) {
                        ActivityUtil.openMagazineContributors(getContext(), section.tocSection.getRemoteid(), "magazine_cover");
                    }
                } else {
                    FeedSectionLink profileSectionLink = section.getMeta2().getProfileSectionLink();
                    if (profileSectionLink != null) {
                        // This local section is the profile's own section and shadows the field.
                        Section section = FlipboardManager.instance.getUser().getSectionForLink(profileSectionLink);
                        ActivityUtil.openSection(getContext(), section, "mag_cover");
                    }
                }
            }
        });
    }

    private void setProfileMetrics(List<Metric> metrics) {
        // Caps the bar at four metrics: six metrics show the first four, and two show both.
        int maxIconsCount = Math.min(4, metrics.size());
        List<Metric> visibleMetrics = metrics.subList(0, maxIconsCount);
        metricBar.setMetrics(visibleMetrics, (Function1<String, Boolean>) o -> false);
    }

    private void setInfoText(FeedItem item) {
        String infoText = ItemDisplayUtil.getInfoText(item);
        ViewExtensionsKt.setTextOrGone(infoTextView, infoText);

        final String sourceUrl = item.getSourceURL();
        // The tap target is set only when a source URL exists, and it opens that URL with a view
        // intent.
        if (sourceUrl != null) {
            infoTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl));
                    getContext().startActivity(intent);
                }
            });
        }
    }

    final void setContributors(List<Contributor> c) {
        // For several contributors the line tries three names, then two, then one, keeping the
        // first that fits the screen width less the padding on both sides. If none fits, the loop
        // ends with the one-name text, because that is the last one set.
        if (c.size() > 1) {
            int pad = getResources().getDimensionPixelSize(R.dimen.section_cover_contributor_padding) * 2;
            authorTextView.setVisibility(INVISIBLE);
            // list fewer names until the text fits on the screen
            for (int i = 3; i > 0; i--) {
                authorTextView.setText(ItemDisplayUtil.formatContributorNames(c, i));
                authorTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                if (authorTextView.getMeasuredWidth() + pad < AndroidUtil.getScreenWidth()) {
                    break;
                }
            }
            authorTextView.setVisibility(VISIBLE);
        } else {
            // Zero or one contributor is formatted with a single name, and the text view is hidden
            // when the result is empty.
            ViewExtensionsKt.setTextOrGone(authorTextView, ItemDisplayUtil.formatContributorNames(c, 1));
        }

        // Inviting is allowed only in a magazine: for its owner, or for a contributor to the
        // magazine's target when the magazine lets contributors invite others.
        boolean canInvite = false;
        if (section.isMagazine()) {
            boolean autoInviteContributors;
            if (section.getMeta2().getMagazineTarget() != null && FlipboardManager.instance.getUser().isMagazineContributor(section.getMeta2().getMagazineTarget())) {
                autoInviteContributors = section.getMeta2().getMagazineContributorsCanInviteOthers();
            } else {
                autoInviteContributors = false;
            }

            if (section.isOwnedBy(FlipboardManager.instance.getUser()) || autoInviteContributors) {
                canInvite = true;
            }
        }
        inviteButton.setVisibility(canInvite ? VISIBLE : GONE);

        // Recorded here for the contributor-info click listener.
        contributorCount = c.size();
        contributorAvatars.setVisibility(VISIBLE);
        ArrayList<OverlappingFacePileView.FacePileAvatar> avatarList = new ArrayList<>(c.size());
        // Builds at most five avatars from each contributor's name and smallest image URL, with
        // null when there is no image; seven contributors give five avatars.
        for (Contributor contributor : c) {
            String smallestAvatarUrl = null;
            if (contributor.image != null) {
                smallestAvatarUrl = contributor.image.getSmallestUrl();
            }
            avatarList.add(new OverlappingFacePileView.FacePileAvatar(contributor.name, smallestAvatarUrl));
            // only show five
            if (avatarList.size() >= 5) {
                break;
            }
        }
        contributorAvatars.setFacePileList(avatarList);

    }

    /**
     * The background is chosen in this order: the main item's image, the item's cover image, the
     * first item in the section with an image, and the configured default magazine image. The info
     * text comes from whichever item supplied the image and is not set for the default image.
     */
    void setBackgroundImageView(FeedItem i) {
        Load.ImageRequest requestCreator = null;
        FeedItem mainItem = i.getMainItem();
        Image image = mainItem != null ? mainItem.getAvailableImage() : null;
        if (image != null) {
            requestCreator = Load.with(getContext())
                    .load(image);
            setInfoText(mainItem);

        } else if (i.getCoverImage() != null) {
            requestCreator = Load.with(getContext())
                    .load(i.getCoverImage());
            setInfoText(i);

        } else {
            FeedItem photoItem = ItemDisplayUtil.findItemWithImage(section.items);
            if (photoItem != null) {
                requestCreator = Load.with(getContext())
                        .load(photoItem.getAvailableImage());
                setInfoText(photoItem);
            } else {
                requestCreator = Load.with(getContext())
                        .load(ConfigManager.getConfigSetting().getDefaultMagazineImageURLString());
            }
        }

        if (sectionCoverReadyListener != null) {
            // Before layout the view's size is 0, so the screen size is used instead: a width of 0
            // becomes the screen width.
            int width = backgroundImageView.getWidth() > 0 ? backgroundImageView.getWidth() : AndroidUtil.getScreenWidth();
            int height = backgroundImageView.getHeight() > 0 ? backgroundImageView.getHeight() : AndroidUtil.getScreenHeight();
            requestCreator.fetch(width, height)
                    .subscribe(new ObserverAdapter<Bitmap>() {
                        @Override
                        public void onNext(Bitmap bitmap) {
                            backgroundImageView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onCompleted() {
                        }
                    });
        } else {
            // Without a ready listener, the loader puts the image straight into the view.
            requestCreator.into(backgroundImageView);
        }

    }

    /**
     * The invite button (bound by the binder): shortens the magazine's invite link, then shows the
     * invite share (InviteShareAction).
     */
    void inviteContributors(View view) {
        // The hosting context must resolve to a FlipboardActivity for this cast to succeed.
        FlipboardActivity activity = (FlipboardActivity) AndroidUtil.getActivity(getContext());
        FlapClient.shortenSection(activity, section.tocSection.getRemoteid(), section.getDisplayTitle(), section.getImageUrl(), true)
                .doOnNext(new InviteShareAction(this, activity))
                .subscribe(new ObserverAdapter<>());
    }

    public void setOnSectionCoverReadyListener(OnSectionCoverReadyListener listener) {
        sectionCoverReadyListener = listener;
    }

    /**
     * Handles the magazine's shortened invite link and its permalink, delivered as a Pair of strings by
     * FlapClient.shortenSection (SectionCover.inviteContributors): it shows the invite share prompt (an
     * email with the short link), then logs the tap.
     */
    static class InviteShareAction implements Action1 {
        final SectionCover cover;
        final FlipboardActivity activity;

        InviteShareAction(SectionCover cover, FlipboardActivity activity) {
            this.cover = cover;
            this.activity = activity;
        }

        /**
         * Action1 is raw here, so the Pair and its first member are cast; the share message is
         * built from the item's author name, the section title, the user's flipboard account name
         * and the short link. The button is hidden while the share activity starts and shown again
         * right after, and the tap is then logged with the magazine id, link, partner id, email
         * target and the cover as its origin.
         */
        public void call(Object result) {
            Pair pair = (Pair) result;
            String shareUrl = (String) pair.first;
            String text = (String) pair.second;
            Account account = FlipboardManager.instance.getUser().getAccount("flipboard");
            cover.inviteButton.setVisibility(View.INVISIBLE);
            activity.startActivity(SocialHelper.buildShareMessage(
                    activity,
                    cover.item.getAuthorDisplayName(),
                    cover.section.getDisplayTitle(),
                    account.getName(),
                    shareUrl));
            cover.inviteButton.setVisibility(View.VISIBLE);
            UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.magazine_id, cover.section.tocSection.getRemoteid())
                    .set(UsageEvent.CommonEventData.url, shareUrl)
                    .set(UsageEvent.CommonEventData.partner_id, cover.section.getMeta2().getPartnerId())
                    .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                    .set(UsageEvent.CommonEventData.nav_from, "magazine_cover")
                    .submit();
        }
    }
}
