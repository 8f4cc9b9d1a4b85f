/*
 * Plays a video URL full screen, starting at the position and play state passed in as extras. On
 * back press it returns the current position and whether the video was playing as a RESULT_OK
 * result. The player is built in onCreate and stopped and released in onDestroy.
 */
package com.sytelor.app.charsoogh.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.PlayerView;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.MediaPlayerFactory;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

public class FullScreenVideoExoplayer extends AppCompatActivity {


    ExoPlayer player;

    @Override
    public void onBackPressed() {
        if(player !=null){

            try{
                // Counts as playing only when play is requested and the player is ready, so
                // buffering or a paused player reports false.
                boolean isPlaying = player.getPlayWhenReady() && (player.getPlaybackState() == Player.STATE_READY);
            Intent intent = new Intent();
            intent.putExtra("isPlaying", isPlaying);
            intent.putExtra("seek", player.getCurrentPosition());
            // If the player is null or this block throws, no result is set and the caller gets the
            // default canceled result.
            setResult(RESULT_OK, intent);
            }catch (Exception e){

            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_video_player_activity);
        // The "url" extra is required; the seek and isPlaying extras fall back to 0 and false.
        String urlToPlay = getIntent().getExtras().getString("url");
        long seek = 0;
        boolean isPlaying = false;
        try{
            seek = getIntent().getExtras().getLong("seek");
        }catch (Exception e){

        }
        try{
            isPlaying = getIntent().getExtras().getBoolean("isPlaying");
        }catch (Exception e){

        }
        player = new MediaPlayerFactory().buildPlayer(this, urlToPlay);
        // Seeking before setting playWhenReady makes playback start at the passed position.
        player.seekTo(seek);
        player.setPlayWhenReady(isPlaying);
        PlayerView exoPlayerView = findViewById(R.id.exoPlayerView);
        exoPlayerView.setPlayer(player);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is nulled after release, so the back handler skips result building if it runs
        // after this.
        player.stop();
        player.release();
        player = null;
    }
}
