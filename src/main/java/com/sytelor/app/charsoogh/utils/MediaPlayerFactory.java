/*
 * Builds an ExoPlayer for one progressive media URL, such as an MP4 file, fetched over HTTP with
 * the app name in the user agent. The player is prepared, so it starts buffering, but it stays
 * paused until the caller sets playWhenReady. The caller owns the returned player and must release
 * it.
 */
package com.sytelor.app.charsoogh.utils;

import android.content.Context;
import android.net.Uri;

import com.sytelor.app.android.R;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

public class MediaPlayerFactory {

    public ExoPlayer buildPlayer(Context context, String videoUrl){
        Uri mp4VideoUri = Uri.parse(videoUrl);

        ExoPlayer player = new ExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(context)).setLoadControl(new DefaultLoadControl()).build();

        String appName = context.getString(R.string.app_name);
        String userAgent = Util.getUserAgent(context, appName);

        // Uses the default connect and read timeouts. Cross-protocol redirects let an http URL
        // redirect to https and back.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS).setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS).setAllowCrossProtocolRedirects(true);

        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);

        player.setMediaSource(mediaSourceFactory.createMediaSource(MediaItem.fromUri(mp4VideoUri)));
        player.prepare();

        player.setPlayWhenReady(false);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Playback errors are only printed; the caller gets no error callback from here.
                error.printStackTrace();
            }
        });

        return player;
    }

}
