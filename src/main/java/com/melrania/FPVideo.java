/*
 * Full-screen activity that plays one video from the "video_location" intent extra. A spinner
 * shows until the video is prepared, and media controls appear only if "bShowVideoControls" is
 * set. Natural completion, a playback error and the back button all go through done(), which calls
 * the static videoCompletionCallback once, clears it, and finishes the activity. onPause saves the
 * playback position and onResume seeks back to it.
 */
package com.melrania;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class FPVideo extends Activity{
    private static final String TAG = "FPVideo";
    private VideoView videoView;
    private int lastPlayPosition = 0;
    private MediaController mediaController;
    private ProgressBar progressBar;
    /**
     * Static, so it must be set before the activity starts. done() clears it after one call, so
     * each setting fires at most once.
     */
    protected static VideoCompletionCallback videoCompletionCallback = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle extras = getIntent().getExtras();
        String location = null;
        // Without extras, controls stay off and location stays null.
        Boolean showVideoControls = false;
        if (extras != null) {
            location = extras.getString("video_location");
            showVideoControls = extras.getBoolean("bShowVideoControls");
        }

        RelativeLayout activityLayout  = new RelativeLayout(this);
        videoView = new VideoView(this);
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // Pinning all four edges together with MATCH_PARENT makes the video fill the layout.
        videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);

        progressBar  = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        progressLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        activityLayout.addView(videoView, videoLayoutParams);
        // Added after the video view, so the spinner draws above it.
        activityLayout.addView(progressBar, progressLayoutParams);
        setContentView(activityLayout);

        videoView.setDrawingCacheEnabled(true);
        videoView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        videoView.setVideoURI(Uri.parse(location));

        videoView.requestFocus();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                done();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                done();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not also call the completion listener.
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Once the video is ready the spinner goes away, and any controller is hidden so
                // it does not cover the start of playback.
                progressBar.setVisibility(View.GONE);
                mediaPlayer.start();
                if (mediaController != null) {
                    mediaController.hide();
                }
            }
        });
        if (showVideoControls) {
            mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
        } else {
            videoView.setMediaController(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback goes on from the position saved in onPause. A video that is still prepared
        // plays again at once; otherwise the spinner is shown until onPrepared hides it.
        videoView.seekTo(lastPlayPosition);
        videoView.start();
        if (!videoView.isPlaying()) {
            progressBar.setVisibility(View.VISIBLE);
            // bringToFront keeps the spinner above the video surface.
            progressBar.bringToFront();
        }
    }

    // When the activity is paused, remember the position and pause playback
    @Override
    public void onPause() {
        super.onPause();

        // The position is in milliseconds and is reused by onResume.
        lastPlayPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    public void onBackPressed() {
        // Playback stops at once here, before done() finishes the activity.
        videoView.stopPlayback();
        done();
    }

    private void done() {
        // The null check means a second done() call, such as an error after back was pressed, only
        // finishes the activity and does not call the callback again.
        if (videoCompletionCallback != null) {
            videoCompletionCallback.onVideoComplete();
            videoCompletionCallback = null;
        }

        finish();
    }

    protected interface VideoCompletionCallback {
        void onVideoComplete();
    }
}
