/*
 * Horizontal strip of page titles that follows a ViewPager. setPager registers a page-change
 * listener, setElements builds one TextView per element (reusing pooled views), and scroll
 * callbacks drive scrollToPosition, which scrolls the strip between adjacent titles and blends
 * their text colors by the page offset. applyPagerOffset separately slides, shrinks or hides the
 * whole strip. The last scroll position and pager offset are kept in fields so onLayout can
 * reapply both once child positions and width are known. setPager must be called before
 * setElements, which reads the pager's current item.
 */
package flipboard.gui.board;

import android.animation.FloatEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.RecycleBin;

import io.sweers.barber.Barber;

import java.util.ArrayList;
import java.util.List;

public class SlidingTitleLayout extends HorizontalScrollView {
    private final FloatEvaluator floatEvaluator = new FloatEvaluator();
    /**
     * Pool of detached title views; setElements fills it with the old children and draws from it
     * before inflating new ones.
     */
    private final RecycleBin<Class> recycleBin = new RecycleBin<>(1, 10);
    /**
     * Kept in the same order as titleContainer's children, so index i is both the page index and
     * the child index.
     */
    private final List<TextView> titleViews = new ArrayList<>();
    private final LinearLayout titleContainer;
    int selectedColor;
    int unselectedColor;
    private ViewPager pager;
    int itemLayoutResId;
    int itemMargin;
    int edgeMargin;
    /**
     * These five fields hold the last arguments to scrollToPosition and applyPagerOffset so
     * onLayout can replay them.
     */
    private int currentPosition;
    private float positionOffset;
    private float lastPageOffset;
    private float lastScale;
    private float lastWidth;

    public SlidingTitleLayout(Context context) {
        this(context, null);
    }

    public SlidingTitleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTitleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        // Barber assigns the color, item layout and margin fields here, which setElements and
        // scrollToPosition read later.
        Barber.style(this, attrs, R.styleable.SlidingTitleLayout, defStyle);

        titleContainer = new LinearLayout(context);
        titleContainer.setGravity(Gravity.CENTER_VERTICAL);
        // Forcing LTR keeps child left edges increasing with index, which the scroll interpolation
        // between neighbours relies on.
        titleContainer.setLayoutDirection(LAYOUT_DIRECTION_LTR);

        addView(titleContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Moves the listener off any previous pager so only one pager drives the strip; the new pager
     * must not be null.
     */
    public void setPager(ViewPager pager) {
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageChangeListener);
        }
        pager.addOnPageChangeListener(pageChangeListener);

        this.pager = pager;
    }

    private TitleStripElements elements;

    public void setElements(TitleStripElements elements) {
        int childCount = titleContainer.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            // Old title views go to the pool before removeAllViews so the loop below can reuse
            // them.
            recycleBin.put(TextView.class, titleContainer.getChildAt(i));
        }
        titleContainer.removeAllViews();
        titleViews.clear();

        int currentItem = pager.getCurrentItem();
        int count = elements.getElementCount();
        for (int i = 0; i < count; ++i) {
            TextView titleView;
            titleView = recycleBin.get(TextView.class, TextView.class);
            if (titleView == null) {
                titleView = (TextView) LayoutInflater.from(getContext()).inflate(itemLayoutResId, titleContainer, false);
                // Pooled views already carry tabClickListener, so only freshly inflated ones need
                // it.
                titleView.setOnClickListener(tabClickListener);
            }
            CharSequence text = elements.getPageTitle(i);
            ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) titleView.getLayoutParams();
            // A wide last page spans the screen width minus edgeMargin; all other titles wrap
            // their text.
            if (elements.isWideLastPage(i)) {
                int displayWidth = AndroidUtil.getScreenWidth();
                lp.width = displayWidth - edgeMargin;
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // Only the first title gets the edge margin, and a gap follows each title except the
            // last and any with empty text. E.g. three titles with an empty middle one get
            // left/right margins edge/item, 0/0, 0/0.
            lp.leftMargin = i == 0 ? edgeMargin : 0;
            lp.rightMargin = TextUtils.isEmpty(text) || i == count - 1 ? 0 : itemMargin;
            titleView.setText(text);
            titleView.setTextColor(i == currentItem ? selectedColor : unselectedColor);
            titleContainer.addView(titleView);
            titleViews.add(titleView);
        }
        this.elements = elements;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pager != null) {
            // Snaps to the pager's page with no offset when the strip is attached.
            scrollToPosition(pager.getCurrentItem(), 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout may move children or change width, so the stored scroll and pager offset are
        // reapplied afterwards.
        scrollToPosition(currentPosition, positionOffset);
        applyPagerOffset(lastPageOffset, lastScale, lastWidth);
    }

    private void scrollToPosition(int position, float offset) {
        // Position and offset are stored even when out of range, so a later onLayout can apply
        // them once children exist.
        currentPosition = position;
        positionOffset = offset;

        int count = titleContainer.getChildCount();
        if (count == 0 || position < 0 || position >= count) {
            return;
        }

        // A title's scroll target is its left edge minus edgeMargin and the element's width,
        // interpolated toward the next title's target by offset. E.g. currentLeft 100, nextLeft
        // 300, offset 0.25 gives scrollTo 150.
        int currentLeft = titleContainer.getChildAt(position).getLeft() - edgeMargin - elements.getElementWidth(position);
        int nextPosition = position + 1;
        int nextLeft;
        if (nextPosition < count) {
            nextLeft = titleContainer.getChildAt(nextPosition).getLeft() - edgeMargin - elements.getElementWidth(nextPosition);
        } else {
            // The last title has no neighbour, so the strip stays at its target.
            nextLeft = currentLeft;
        }
        int scrollTo = floatEvaluator.evaluate(offset, currentLeft, nextLeft).intValue();
        scrollTo(scrollTo, 0);

        int childCount = titleViews.size();
        for (int i = 0; i < childCount; ++i) {
            TextView titleView = titleViews.get(i);
            // Spacer pages stay unselected; the current title fades from selected to unselected as
            // the next one fades the other way.
            if (elements == null || !elements.isSpacerPage(i)) {
                if (i == position) {
                    titleView.setTextColor(blendColor(selectedColor, unselectedColor, offset));
                    continue;
                } else if (i == nextPosition) {
                    titleView.setTextColor(blendColor(unselectedColor, selectedColor, offset));
                    continue;
                }
            }
            titleView.setTextColor(unselectedColor);
        }
    }

    /**
     * Offsets outside [-1, 1] return before touching scale, translation or visibility. E.g. offset
     * -0.5 on a 400-pixel strip gives translationX 200; offset 0.5 with minScale 0.8 gives scale
     * 0.9 anchored at the left edge.
     */
    public final void applyPagerOffset(float pageOffset, float minScale, float scaledWidth) {
        lastPageOffset = pageOffset;
        lastScale = minScale;
        lastWidth = scaledWidth;

        int visibility = VISIBLE;
        // Offsets in [-1, 0] slide the strip; offsets in (0, 1] shrink and shift it, hiding it at 1.
        if (-1 <= pageOffset && pageOffset <= 0) {
            setScaleX(1);
            setScaleY(1);
            setTranslationX(-pageOffset * getWidth());
        } else if (0 < pageOffset && pageOffset <= 1) {
            float scale = floatEvaluator.evaluate(pageOffset, 1f, minScale).floatValue();
            setPivotX(0);
            setScaleX(scale);
            setScaleY(scale);
            setTranslationX(pageOffset * scaledWidth);
            if (pageOffset == 1) {
                visibility = INVISIBLE;
            }
        } else {
            return;
        }
        setVisibility(visibility);
    }

    final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        private int scrollState;

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int numTitles = titleContainer.getChildCount();
            // Ignores callbacks for pages with no title, such as before setElements has run.
            if (numTitles == 0 || position < 0 || position >= numTitles) {
                return;
            }

            scrollToPosition(position, positionOffset);
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public final void onPageSelected(int position) {
            // While a drag or settle is under way onPageScrolled already moves the strip, so
            // selection only snaps it when idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                scrollToPosition(position, 0);
            }
        }
    };

    /**
     * Mixes each channel linearly, ratio 0 giving color1 and 1 giving color2, truncating to int;
     * alpha is dropped, so the result is opaque. E.g. red 200 and 100 at ratio 0.25 give 175.
     */
    private static int blendColor(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * inverseRatio) + (Color.red(color2) * ratio);
        float g = (Color.green(color1) * inverseRatio) + (Color.green(color2) * ratio);
        float b = (Color.blue(color1) * inverseRatio) + (Color.blue(color2) * ratio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Finds the tapped title's index by identity and moves the pager only if that page is not
     * already current.
     */
    final View.OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int count = titleContainer.getChildCount();
            for (int i = 0; i < count; ++i) {
                if (v == titleContainer.getChildAt(i)) {
                    if (pager.getCurrentItem() != i) {
                        pager.setCurrentItem(i);
                    }
                    break;
                }
            }
        }
    };
}
