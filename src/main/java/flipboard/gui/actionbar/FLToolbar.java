package flipboard.gui.actionbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import flipboard.app.R;
import flipboard.service.audio.FLAudioManager;
import java.util.List;

/**
 * The app's toolbar.
 */
public class FLToolbar extends Toolbar {
    public FLToolbar(Context context) {
        super(context);
    }

    public FLToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ProgressBar loadingIndicator;

    /** A spinner at the toolbar's end, hidden until the caller shows it. */
    public ProgressBar getLoadingIndicator() {
        if (loadingIndicator == null) {
            loadingIndicator = new ProgressBar(getContext());
            loadingIndicator.setVisibility(GONE);
            addView(loadingIndicator, new LayoutParams(Gravity.END));
        }
        return loadingIndicator;
    }

    private final List<OnMenuItemClickListener> menuItemClickListeners = new ArrayList<>();
    private View titleView;
    private boolean dividerEnabled = true;

    /** Adds a listener of the menu's items; the listeners are asked in turn until one handles the item. */
    public void addOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListeners.add(listener);
        setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                for (OnMenuItemClickListener l : new ArrayList<>(menuItemClickListeners)) {
                    if (l.onMenuItemClick(item)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Adds the items of menu resource [menuRes]. */
    public void addMenu(int menuRes) {
        inflateMenu(menuRes);
    }

    /** Adds an item titled [title], with no id of its own. */
    public MenuItem addMenuItem(CharSequence title) {
        return getMenu().add(title);
    }

    public void setMenuItemVisible(int id, boolean visible) {
        MenuItem item = getMenu().findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public void setMenuItemTitle(int id, CharSequence title) {
        MenuItem item = getMenu().findItem(id);
        if (item != null) {
            item.setTitle(title);
        }
    }

    /** Shows layout [layoutId] as the toolbar's title. */
    public void setCustomTitleView(int layoutId) {
        if (titleView != null) {
            removeView(titleView);
        }
        titleView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(titleView);
    }

    /** The custom title view, or null. */
    public View getTitleView() {
        return titleView;
    }

    /** Whether the toolbar is drawn dark on a light background (its layout tags it "light"). */
    public boolean isLight() {
        return "light".equals(getTag());
    }

    public void setDividerEnabled(boolean enabled) {
        dividerEnabled = enabled;
    }

    public boolean isDividerEnabled() {
        return dividerEnabled;
    }

    /** The toolbars shown now, whose menus follow the app's state. */
    private static final Set<FLToolbar> shownToolbars = Collections.newSetFromMap(new WeakHashMap<FLToolbar, Boolean>());

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        shownToolbars.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        shownToolbars.remove(this);
    }

    /** Brings the menus of the toolbars shown up to date: "stop audio" shows only while audio plays. */
    public static void updateMenuState() {
        boolean playing = FLAudioManager.instance != null && FLAudioManager.instance.isPlaying();
        for (FLToolbar toolbar : new ArrayList<>(shownToolbars)) {
            toolbar.setMenuItemVisible(R.id.stop_audio_menu_item, playing);
        }
    }

    /**
     * Shows or hides the menu's entries ([showActions]) and makes the title tappable unless
     * [mastheadDisabled]; [extraActions], more entries, may be null.
     */
    public void updateActions(boolean showActions, boolean mastheadDisabled, List<MenuItem> extraActions) {
        for (int i = 0; i < getMenu().size(); i++) {
            MenuItem item = getMenu().getItem(i);
            if (!showActions) item.setVisible(false);
        }
        if (titleView != null) {
            titleView.setClickable(!mastheadDisabled);
        }
    }
}
