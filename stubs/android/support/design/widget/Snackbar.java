// Stand-in for the support design library's Snackbar (android.support.design.widget.Snackbar):
// a message with an optional action along the bottom of the screen, shown in the content view
// that holds the given view, dismissed after its duration, by its action or by dismiss().
package android.support.design.widget;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    public abstract static class Callback {
        public static final int DISMISS_EVENT_SWIPE = 0;
        public static final int DISMISS_EVENT_ACTION = 1;
        public static final int DISMISS_EVENT_TIMEOUT = 2;
        public static final int DISMISS_EVENT_MANUAL = 3;
        public static final int DISMISS_EVENT_CONSECUTIVE = 4;

        public void onDismissed(Snackbar snackbar, int event) {
        }

        public void onShown(Snackbar snackbar) {
        }
    }

    private static Snackbar current;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final TextView messageView;
    private final TextView actionView;
    private final int duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    private boolean shown;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new LinearLayout(parent.getContext());
        messageView = new TextView(parent.getContext());
        messageView.setText(text);
        actionView = new TextView(parent.getContext());
        actionView.setVisibility(View.GONE);
        view.addView(messageView);
        view.addView(actionView);
    }

    /** A snackbar in the content view (or the outermost frame) that holds [view]. */
    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = null;
        View v = view;
        while (v != null) {
            // This stops only at a FrameLayout. The library's Snackbar also stops at the first
            // CoordinatorLayout it meets, which this stub passes through.
            if (v instanceof FrameLayout) {
                parent = (ViewGroup) v;
                if (v.getId() == android.R.id.content) break;
            }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (parent == null) parent = (ViewGroup) view;
        return new Snackbar(parent, text, duration);
    }

    public static Snackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    /** The snackbar shown last, while it shows. */
    public static Snackbar getCurrent() {
        return current;
    }

    public Snackbar setAction(int resId, final View.OnClickListener listener) {
        return setAction(parent.getContext().getText(resId), listener);
    }

    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        actionView.setText(text);
        actionView.setVisibility(text == null || listener == null ? View.GONE : View.VISIBLE);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onClick(v);
                dismiss(Callback.DISMISS_EVENT_ACTION);
            }
        });
        return this;
    }

    public Snackbar setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public View getView() {
        return view;
    }

    public CharSequence getText() {
        return messageView.getText();
    }

    public View getActionView() {
        return actionView;
    }

    public boolean isShown() {
        return shown;
    }

    public void show() {
        if (current != null && current != this) current.dismiss(Callback.DISMISS_EVENT_CONSECUTIVE);
        current = this;
        shown = true;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // Adds the bar and calls onShown at once, with no animation. The library animates the bar
        // in and calls onShown only when that ends, and it likewise calls onDismissed after
        // animating out.
        parent.addView(view, params);
        if (callback != null) callback.onShown(this);
        if (duration != LENGTH_INDEFINITE) {
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    dismiss(Callback.DISMISS_EVENT_TIMEOUT);
                }
            }, duration == LENGTH_SHORT ? 1500 : 2750);
        }
    }

    public void dismiss() {
        dismiss(Callback.DISMISS_EVENT_MANUAL);
    }

    private void dismiss(int event) {
        if (!shown) return;
        shown = false;
        if (current == this) current = null;
        handler.removeCallbacksAndMessages(null);
        parent.removeView(view);
        if (callback != null) callback.onDismissed(this, event);
    }
}
