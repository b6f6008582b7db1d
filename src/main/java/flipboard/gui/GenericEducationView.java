/*
 * An abstract frame layout that inflates the shared education layout into itself, binds its views,
 * and sends clicks on the background image and the button to the subclass's onClick. setContent
 * stores new content and then calls onContentChanged so the subclass can redraw.
 */
package flipboard.gui;

import flipboard.app.R;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;

public abstract class GenericEducationView<E> extends FrameLayout implements View.OnClickListener {
    protected E content;

    protected FLTextView titleTextView;
    protected FLTextView bodyTextView;
    protected FLMediaView backgroundImageView;
    protected FLButton buttonView;
    protected ImageView headerIconView;

    public GenericEducationView(Context context) {
        super(context, null, 0);
        View inflated = View.inflate(getContext(), R.layout.generic_shadowed_education_view, this);
        // View.inflate with this as root attaches the layout and returns this, so the binding
        // fills this view's own fields before the listeners below use them.
        ButterKnife.bind(inflated);
        backgroundImageView.setOnClickListener(this);
        buttonView.setOnClickListener(this);
    }

    public final void setContent(E content) {
        this.content = content;
        onContentChanged();
    }

    public abstract void onContentChanged();
}
