/*
 * Binds the section cover's child views from its inflated layout into the cover's fields and
 * routes taps on the invite button to inviteContributors. bind looks up each id in the source,
 * casts it to the field's type where the field is narrower than View, and returns an unbinder. The
 * unbinder keeps the invite button so that unbind can remove its click listener and drop its
 * references to the button and the cover.
 */
package flipboard.gui.section.cover;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class SectionCover$$ViewBinder<T extends SectionCover> implements ViewBinder<T > {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup so the invite button can be recorded in it as soon
    // as it is found.
    SectionCover$$ViewBinder.InnerUnbinder unbinder = new SectionCover$$ViewBinder.InnerUnbinder<>(target);
    View view;
    // findRequiredView fails if the id is missing from the layout, and the quoted description
    // names the field in that error.
    view = finder.findRequiredView(source, R.id.section_cover_image, "field 'backgroundImageView'");
    target.backgroundImageView = finder.castView(view, R.id.section_cover_image, "field 'backgroundImageView'");
    view = finder.findRequiredView(source, R.id.section_cover_bottom_gradient, "field 'bottomGradient'");
    target.bottomGradient = view;
    view = finder.findRequiredView(source, R.id.section_cover_title, "field 'titleTextView'");
    target.titleTextView = finder.castView(view, R.id.section_cover_title, "field 'titleTextView'");
    view = finder.findRequiredView(source, R.id.section_cover_subtitle, "field 'subtitleTextView'");
    target.subtitleTextView = finder.castView(view, R.id.section_cover_subtitle, "field 'subtitleTextView'");
    view = finder.findRequiredView(source, R.id.section_cover_contributor_info, "field 'contributorInfo'");
    target.contributorInfo = finder.castView(view, R.id.section_cover_contributor_info, "field 'contributorInfo'");
    view = finder.findRequiredView(source, R.id.section_cover_author, "field 'authorTextView'");
    target.authorTextView = finder.castView(view, R.id.section_cover_author, "field 'authorTextView'");
    view = finder.findRequiredView(source, R.id.section_cover_contributor_avatars, "field 'contributorAvatars'");
    target.contributorAvatars = finder.castView(view, R.id.section_cover_contributor_avatars, "field 'contributorAvatars'");
    view = finder.findRequiredView(source, R.id.section_cover_invite_button, "field 'inviteButton' and method 'inviteContributors'");
    target.inviteButton = view;
    // This must be set before the local view variable is reused for the later lookups, so that the
    // unbinder keeps the invite button and not the last view found.
    unbinder.view = view;
    // The debouncing listener suppresses rapid repeat clicks, so a double tap starts only one
    // invite.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.inviteContributors(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.section_cover_info_text, "field 'infoTextView'");
    target.infoTextView = finder.castView(view, R.id.section_cover_info_text, "field 'infoTextView'");
    view = finder.findRequiredView(source, R.id.section_cover_metrics, "field 'metricBar'");
    target.metricBar = finder.castView(view, R.id.section_cover_metrics, "field 'metricBar'");
    view = finder.findRequiredView(source, R.id.section_cover_privacy_icon, "field 'privacyIcon'");
    target.privacyIcon = view;
    return unbinder;
  }

  /**
   * Holds the target and the clicked view until unbind.
   */
  protected static class InnerUnbinder<T extends SectionCover> implements Unbinder {
    private T target;

    View view;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
        // Only works after bind has run, because bind is the only place that sets view; clearing
        // the listener stops the button from holding the cover through the anonymous listener.
        view.setOnClickListener(null);
        view = null;
        target = null;
    }
  }
}
