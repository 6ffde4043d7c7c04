/*
 * Plays one video, given as a URI string, full-screen in an ExoPlayer view inside the app's custom
 * action bar. The URI comes from the launching intent, or from saved state after a restart. The
 * player is built and torn down with the lifecycle: ReleaseVideo stores the position, window and
 * play flag in fields, and InitializeVideo reads them to resume where playback left off.
 */
package com.fg.iloveny;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.fg.iloveny.Model.CoreExtendedActivity;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class VideoActivity extends CoreExtendedActivity {

    /**
     * Intent extra key whose value is the video URI string; without it the screen shows no
     * playback.
     */
    public static final String EXTRA_VIDEO = "com.fg.iloveny.EXTRA_VIDEO";

    private String video;

    private PlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * These three fields carry playback state across a player release and the next
     * InitializeVideo.
     */
    private long playbackPosition = 0;
    private int currentWindow = 0;
    private boolean playWhenReady = true;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Releasing first copies the player's live position into the fields, so the values saved
        // below are current rather than stale.
        ReleaseVideo();
        outState.putString("video", video);
        outState.putString("playbackPosition", String.valueOf(playbackPosition));
        outState.putString("currentWindow", String.valueOf(currentWindow));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("video")) {
                video = savedInstanceState.getString("video");
            }
            if (savedInstanceState.containsKey("playbackPosition")) {
                // Saved as strings, so they are parsed back; for example "15000" becomes a
                // position of 15000 ms.
                playbackPosition = Long.parseLong(savedInstanceState.getString("playbackPosition"));
            }
            if (savedInstanceState.containsKey("currentWindow")) {
                currentWindow = Integer.parseInt(savedInstanceState.getString("currentWindow"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs twice: first with core, action bar and extended setup off, before
        // the layout is set; then with those on and initAndroid off, once the layout exists.
        initCore = false;
        initActionBar = false;
        initCoreExtended = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        initAndroid = false;
        initCore = true;
        initActionBar = true;
        initCoreExtended = true;
        super.onCreate(savedInstanceState);

        actionBarShowButtons(false, false, false , false, false);
        findViewById(R.id.action_bar_dummy_start).setVisibility(View.VISIBLE);
        actionBarSetTitleImage(R.drawable.action_bar_image_main_white);
        actionBarShowClose(true);
        findViewById(R.id.action_bar_close_2).setOnClickListener(view -> onBackPressed());

        // Saved state takes priority over the intent, so a recreated activity keeps its URI and
        // position.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("video")) {
                video = savedInstanceState.getString("video");
            }
            if (savedInstanceState.containsKey("playbackPosition")) {
                playbackPosition = Long.parseLong(savedInstanceState.getString("playbackPosition"));
            }
            if (savedInstanceState.containsKey("currentWindow")) {
                currentWindow = Integer.parseInt(savedInstanceState.getString("currentWindow"));
            }
        } else {
            Intent nextIntent = getIntent();
            if (nextIntent.hasExtra(EXTRA_VIDEO)) {
                video = nextIntent.getStringExtra(EXTRA_VIDEO);
            }
        }

        playerView = findViewById(R.id.video_view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On API 24 and above the player lives from onStart to onStop; on 23 and below, from
        // onResume to onPause, matching the releases below.
        if (Util.SDK_INT > 23)
            InitializeVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check rebuilds the player on newer APIs if onStart did not leave one in place.
        if ((Util.SDK_INT <= 23) || player == null)
            InitializeVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23)
            ReleaseVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23)
            ReleaseVideo();
    }

    private void InitializeVideo() {
        // A null or empty URI skips setup, leaving player null, which ReleaseVideo tolerates.
        if (video != null && !video.isEmpty()) {
            if (player == null) {
                player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), new DefaultTrackSelector(), new DefaultLoadControl());
                playerView.setPlayer(player);
                player.setPlayWhenReady(playWhenReady);
                // The seek happens before prepare, and prepare below passes resetPosition false,
                // so the saved position is kept rather than reset to zero.
                player.seekTo(currentWindow, playbackPosition);
            }
            MediaSource mediaSource = BuildMediaSource(Uri.parse(video));
            player.prepare(mediaSource, false, false);
        }
    }

    private void ReleaseVideo() {
        if (player != null) {
            // Player state is captured before release; nulling the field lets InitializeVideo
            // build a fresh player and makes repeat calls no-ops.
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
        }
    }

    private MediaSource BuildMediaSource(Uri uri) {
        // Builds a progressive (non-adaptive) source fetched over HTTP, sending "iloveny" as the
        // user agent.
        return new ExtractorMediaSource.Factory(new DefaultHttpDataSourceFactory("iloveny")).createMediaSource(uri);
    }

}
