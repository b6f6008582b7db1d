/*
 * Plays one video ad full screen, with a media controller, an optional companion strip for the
 * call-to-action and reason text, and ad tracking. onCreate reads the URL, metric values,
 * orientation, resume position and the section and item from the intent extras. onStart then
 * builds the whole view tree, requests audio focus and starts loading, and onPrepared starts
 * playback once the player is ready. The progress callback and onCompletion pass the same
 * firedImpressions array to AdHelper.fireQuartileImpressions, so both paths share one record of
 * which tracking points have fired. finish() reports watched time and section usage, and the video
 * and companion layout are re-fitted whenever the player size or the display shape changes.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.FLToast;
import flipboard.gui.FLVideoView;
import flipboard.gui.VideoControllerView;
import flipboard.gui.board.AdHelper;
import flipboard.gui.board.VastHelper;
import flipboard.gui.dialog.FLProgressDialogFragment;
import flipboard.gui.section.ItemUsage;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.io.UserDataCache;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.Log;

public class VideoAdActivity extends FeedActivity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, View.OnClickListener {

    public static final Log log = Log.getLog("video");

    /**
     * The views are created in onStart and stay null until it runs, which is why onClick and
     * onConfigurationChanged check them first.
     */
    FLVideoView videoView;
    private FLProgressDialogFragment loadingDialog;
    VideoControllerView controller;
    FrameLayout companionLayout;

    /**
     * The ad's feed item, unwrapped from the section's copy. It stays null when there is no
     * section or no match, and then onStart builds no companion strip.
     */
    FeedItem adItem;
    /**
     * Read from the intent and may be null; finish() only logs the playback-duration metric when
     * it is present.
     */
    Ad.MetricValues impressionValues;
    private String videoUrl;
    /**
     * The size last reported by the player, 0 until onPrepared; onConfigurationChanged reuses it
     * to re-fit the video without asking the player.
     */
    private int videoWidth;
    private int videoHeight;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Set only when onStart finishes its setup without an exception; onResume closes the activity
     * on a later resume while it is still false.
     */
    private boolean started;

    /**
     * A value of -1 means no saved position. It comes from the intent, and onSaveInstanceState
     * overwrites it so that a restart of this same instance seeks back there in onStart.
     */
    private int resumePosition;
    private boolean isPortrait;

    /**
     * Lets the first resume through even when setup failed, so the close in onResume only applies
     * to later resumes.
     */
    private boolean firstResume = true;

    /**
     * Tracking flags shared by every fireQuartileImpressions call; an array from the intent
     * replaces this default in onCreate, so flags from an earlier run carry over.
     */
    boolean[] firedImpressions = new boolean[5];
    /**
     * Set in onPrepared once playback has started on a video view; finish() reads the watched time
     * only after that.
     */
    private boolean playbackStarted = false;


    /**
     * The title feature is requested before super.onCreate, and well before setContentView in
     * onStart, because Android only accepts window features before content is added.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        videoUrl = getIntent().getExtras().getString("url");
        impressionValues = getIntent().getExtras().getParcelable("impressionValues");
        isPortrait = getIntent().getExtras().getBoolean("extra_is_portrait", false);
        resumePosition = getIntent().getExtras().getInt("vast_resume_position", -1);
        String sectionId = getIntent().getExtras().getString("extra_section_id");
        if (sectionId != null) {
            section = FlipboardManager.instance.getUser().findSection(sectionId);
            // A section opened on its own screen is kept outside the user's sections.
            if (section == null) {
                section = UserDataCache.INSTANCE.keptSection(sectionId);
            }
        }
        // The section must be resolved first, because the item is looked up inside it and then
        // unwrapped to the ad it carries.
        String feedItemId = getIntent().getExtras().getString("vast_feed_item_id");
        if (feedItemId != null && section != null) {
            adItem = section.findItemById(feedItemId);
            adItem = ItemUtil.unwrapItem(adItem);
        }
        // If unwrapping left nothing, it falls back to the item stored under the same id as found
        // directly.
        if (adItem == null && section != null) {
            adItem = section.findItemById(getIntent().getExtras().getString("vast_feed_item_id"));
        }

        if (impressionValues == null) {
            FlipboardUsageManager.INSTANCE.trackEvent(UsageEvent.EventAction.unwanted, "video_activity_has_null_metric_values");
        }

        if (videoUrl == null) {
            log.error("No URL given");
            FLToast.showError(this, getString(R.string.error_video_unavailable));
            finish();
        }

        // A missing extra yields null, so a fresh five-flag array is made again and nothing counts
        // as already fired.
        firedImpressions = getIntent().getExtras().getBooleanArray("video_fired_imp");
        if (firedImpressions == null) {
            firedImpressions = new boolean[5];
        }
    }

    /**
     * Replaces the base class's landscape lock with the user's orientation setting; onStart then
     * requests sensor portrait or landscape from the intent flag.
     */
    @Override
    public final void setLandscapeOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override public final String getPageName() {
        return "video_ad";
    }


    /**
     * Shows the controller only when controllers aren't globally disabled, and only while the
     * activity is resumed and not closing.
     */
    @Override
    public void onClick(View view) {
        if (FlipboardManager.isControllerDisabled() || controller == null) {
            return;
        }
        if (resumed && !isFinishing()) {
            controller.show();
        }
    }


    /**
     * Gives up audio focus and reports 100 as the final tracking point. The seek bar is then reset
     * to 0 and the end label shows the full duration with a minus sign, as remaining time for a
     * replay.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null && audioFocusListener != null) {
            am.abandonAudioFocus(audioFocusListener);
        }
        AdHelper.fireQuartileImpressions(100, impressionValues, VastHelper.INSTANCE.getTracking(adItem), firedImpressions);

        controller.getSeekBar().setProgress(0);
        String time = VideoControllerView.formatTime(controller.getMediaPlayerController().getDuration());
        controller.getEndTime().setText("-" + time);
        controller.onPlaybackCompleted();

    }

    /**
     * Logs the player's what/extra codes and closes; finish() still reports the watched time and
     * the section usage.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log.error("Error playing video ad: %d, %d", what, extra);
        FlipboardActivity.log.info("VideoAdActivity dismiss");

        finish();
        return false;
    }

    /**
     * The loading dialog is dismissed only once both dimensions are positive; a stream that has no
     * size yet keeps it up until onVideoSizeChanged reports one. Clearing the field prevents a
     * second dismiss.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();

        mp.setOnVideoSizeChangedListener(this);
        mp.setScreenOnWhilePlaying(true);
        if (videoView != null) {
            int orientation = getDisplayOrientation();

            videoView.updateVideoSize(videoWidth, videoHeight, orientation);
            updateCompanionLayout(orientation);
            controller.setEnabled(true);
            videoView.start();
            controller.show();

            if (videoHeight > 0 && videoWidth > 0 && loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            playbackStarted = true;
        }
    }

    /**
     * Also dismisses the loading dialog when the size arrives after onPrepared, then re-fits the
     * video and the companion strip to the new size.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoHeight = height;
        videoWidth = width;
        if (videoHeight > 0 && videoWidth > 0 && loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        int orientation = getDisplayOrientation();

        videoView.updateVideoSize(width, height, orientation);
        updateCompanionLayout(orientation);
    }

    /**
     * In portrait the strip is stacked below the video; in landscape, and also for a square
     * display, it overlays the video with matching top and side edges. The opposite rules are
     * removed first, so that BELOW and ALIGN_TOP never apply together.
     */
    private void updateCompanionLayout(int orientation) {
        if (companionLayout != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                LayoutParams params = (LayoutParams) companionLayout.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_TOP);
                params.removeRule(RelativeLayout.ALIGN_START);
                params.removeRule(RelativeLayout.ALIGN_END);
                params.addRule(RelativeLayout.BELOW, videoView.getId());
            } else {
                LayoutParams params = (LayoutParams) companionLayout.getLayoutParams();
                params.removeRule(RelativeLayout.BELOW);
                params.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());
                params.addRule(RelativeLayout.ALIGN_START, videoView.getId());
                params.addRule(RelativeLayout.ALIGN_END, videoView.getId());
            }
        }
    }

    /**
     * The usage time is the accumulated usageTime plus the span since usageStartTime when that is
     * set; for example, 4000 ms stored and a start 3000 ms ago post 7000 ms. The result is set
     * before super.finish(), and the exit animation is replaced right after it.
     */
    @Override
    public void finish() {
        if (playbackStarted && impressionValues != null) {
            long totalTimeWatched = videoView.getTotalWatchedTime();
            FLAdManager.logAdMetricAtTime(impressionValues.playback_duration, totalTimeWatched);
        }
        Intent result = new Intent();

        long duration = usageTime;
        if (usageStartTime > 0) {
            duration += System.currentTimeMillis() - usageStartTime;
        }
        if (section != null) {
            SectionViewUsageTracker.Companion.getUsageBus().post(new ItemUsage(section, duration));
        }

        setResult(RESULT_FIRST_USER + 2, result);
        super.finish();
        overridePendingTransition(0, R.anim.do_not_move);
    }

    /**
     * Rebuilds the layout on every start. The loading dialog is shown before any view exists. Any
     * exception in the setup is logged and leaves started false, so onResume closes the activity
     * on a later resume.
     */
    @Override
    public void onStart() {
        FlipboardActivity.log.info("VideoAdActivity onStart");
        super.onStart();
        Uri video = Uri.parse(videoUrl);

        if (isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        loadingDialog = new FLProgressDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");

        try {
            setContentView(R.layout.video_ad_view);

            RelativeLayout videoHolder = (RelativeLayout) findViewById(R.id.video_holder);
            videoHolder.setBackgroundColor(ContextCompat.getColor(this, R.color.video_black));

            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            // A touch toggles the controller, but only while the activity is resumed and not
            // finishing; each reached duration is passed on with the same shared flags.
            videoView = new FLVideoView(this, new FLVideoView.TouchEventCallback() {
                @Override
                public final void onTouched() {
                    if (resumed && !isFinishing()) {
                        if (controller.isShowing()) {
                            controller.hide();
                        } else {
                            controller.show();
                        }
                    }
                }
            }, new FLVideoView.DurationCallback() {
                @Override
                public final void onDurationReached(int duration) {
                    AdHelper.fireQuartileImpressions(duration, impressionValues, VastHelper.INSTANCE.getTracking(adItem), firedImpressions);
                }
            });
            videoHolder.addView(videoView, layoutParams);

            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setOnClickListener(this);
            // The controller and the companion strip anchor their layout rules to this generated
            // id, so it must be set before those rules are built.
            videoView.setId(View.generateViewId());

            // All controller actions and queries are forwarded straight to the video view.
            controller = new VideoControllerView(this, new VideoControllerView.MediaPlayerController() {
                @Override
                public final void start() {
                    videoView.start();
                }

                @Override
                public final void pause() {
                    videoView.pause();
                }

                @Override
                public final void seekTo(int pos) {
                    videoView.seekTo(pos);
                }

                @Override
                public final int getDuration() {
                    return videoView.getDuration();
                }

                @Override
                public final int getCurrentPosition() {
                    return videoView.getCurrentPosition();
                }

                @Override
                public final boolean isPlaying() {
                    return videoView.isPlaying();
                }

                @Override
                public final int getBufferPercentage() {
                    return videoView.getBufferPercentage();
                }
            });
            controller.initControllerView();

            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pins the controller to the video's bottom edge across its full width.
            params.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
            params.addRule(RelativeLayout.ALIGN_START, videoView.getId());
            params.addRule(RelativeLayout.ALIGN_END, videoView.getId());
            videoHolder.addView(controller, params);

            videoView.setVideoURI(video);
            // A saved resumePosition (0 allowed) wins over the intent's seek extra, which is used
            // only when positive. For example, a resume of -1 and a seek of 15000 seek to 15000
            // ms.
            int seekTo = getIntent().getExtras().getInt("vast_seek_to", -1);
            if (resumePosition >= 0) {
                videoView.seekTo(resumePosition);
            } else if (seekTo > 0) {
                videoView.seekTo(seekTo);
            }

            if (adItem != null) {
                // The strip starts below the video; onPrepared moves it to fit the current display
                // shape.
                companionLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.video_ad_companion, null);
                companionLayout.setVisibility(View.VISIBLE);
                FLTextView ctaButton = (FLTextView) companionLayout.findViewById(R.id.ad_cta);
                FLTextView reasonView = (FLTextView) companionLayout.findViewById(R.id.ad_reason);

                LayoutParams companionParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                String reason = "";
                if (adItem.getReason() != null) {
                    reason = adItem.getReason().getText();
                }

                // INVISIBLE rather than GONE, so the empty field still keeps its space in the
                // strip.
                if (TextUtils.isEmpty(reason)) {
                    reasonView.setVisibility(View.INVISIBLE);
                } else {
                    reasonView.setText(reason);
                }
                String ctaText = adItem.getCta_text();
                if (TextUtils.isEmpty(ctaText)) {
                    ctaButton.setVisibility(View.INVISIBLE);
                } else {
                    ctaButton.setText(ctaText);
                    // The click is tracked and the link opened only when the item carries a flint
                    // ad; otherwise the click does nothing.
                    ctaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (adItem.getFlintAd() != null) {
                                FLAdManager.trackAdClick(adItem.getClickValue(), VastHelper.INSTANCE.getClickTracking(adItem));
                                FLAdManager.openAdLink(view.getContext(), section, adItem.getFlintAd(),
                                        VastHelper.INSTANCE.getClickThrough(adItem));
                            }
                        }
                    });
                }
                companionParams.addRule(RelativeLayout.BELOW, videoView.getId());
                videoHolder.addView(companionLayout, companionParams);
            }
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Kept in a field so that onPause and onCompletion give up focus with this same
                // listener.
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        // do nothing for now
                    }
                };
                am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }

            started = true;
        } catch (Exception e) {
            log.errorException(e);
        }

    }


    /**
     * Fullscreen is forced on every resume, by clearing the force-not-fullscreen flag and setting
     * the fullscreen flag.
     */
    @Override
    protected void onResume() {
        FlipboardActivity.log.info("VideoAdActivity onResume");
        super.onResume();
        if (!firstResume && !started) {
            finish();
        }
        firstResume = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }


    /**
     * Compares the display's width and height instead of reading the configuration. For example,
     * 1080x1920 is portrait and equal sides are square, which updateCompanionLayout treats like
     * landscape.
     */
    private int getDisplayOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        if (size.x == size.y) {
            return android.content.res.Configuration.ORIENTATION_SQUARE;
        } else {
            if (size.x < size.y) {
                return android.content.res.Configuration.ORIENTATION_PORTRAIT;
            } else {
                return android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            }
        }
    }

    /**
     * Re-fits the video and the companion strip with the stored video size after a rotation,
     * because the player itself does not report a change here.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // if there is an overflow menu, we need to redraw it
        View overflow = getOverflowView();
        if (overflow != null) {
            overflow.requestLayout();
            overflow.invalidate();
        }

        if (videoView != null) {
            int orientation = getDisplayOrientation();

            videoView.updateVideoSize(videoWidth, videoHeight, orientation);
            updateCompanionLayout(orientation);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The position is captured before pausing, so a later onStart of this instance seeks back
        // to where playback stopped.
        resumePosition = videoView.getCurrentPosition();
        videoView.pause();

        outState.putInt("vast_resume_position", resumePosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        FlipboardActivity.log.info("VideoAdActivity onPause");

        // Audio focus is given up right away, while the pause is posted to run later. The posted
        // task re-checks the view and its playing state at the moment it runs.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null && audioFocusListener != null) {
            am.abandonAudioFocus(audioFocusListener);
        }

        FlipboardManager.instance.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                }
            }
        });
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        FlipboardActivity.log.info("VideoAdActivity onPause");
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {

        // Hides the controller before teardown if it is still showing.
        if (controller != null && controller.isShowing()) {
            controller.hide();
        }

        super.onDestroy();
    }
}
