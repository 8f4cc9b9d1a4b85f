/*
 * Shows one blog post fetched from the server. onCreate reads a post id, a slug or a deep-link
 * path from the intent, then loadBlog posts a BlogSingle request. Its response listener fills the
 * title, HTML body, image, share button, visit count and one inline video player per URL. The
 * postId, slug and title fields are shared by the intent parsing, the request parameters, the
 * reply handler and the comments button, and each reply overwrites slug and postId with server
 * values. Every ExoPlayer built is kept in players so onPause can pause them and onDestroy can
 * stop and release them.
 */
package com.sytelor.app.charsoogh.activity;

import com.bumptech.glide.Glide;
import org.apache.commons.lang3.StringEscapeUtils;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.HtmlImageGetter;
import com.sytelor.app.charsoogh.utils.MediaPlayerFactory;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySingleBlog extends ToolbarActivity {

    /**
     * Post identifier sent as postId. It is set from the deep-link path or the postId extra, and
     * replaced by the reply's id when the reply has one. It stays null until a reply arrives when
     * the screen was opened by slug.
     */
    String postId;
    TextView titleView;
    /**
     * title is the toolbar title and the name passed to comments; it is empty when the screen was
     * opened by slug and is filled from the first reply. slug is sent with the request when
     * non-null and forms the share link.
     */
    String title, slug;
    TextView descView, visitsView;
    ImageView imageView;
    /**
     * Every player built from the post's video list, in the order added; they are released only in
     * stopPlayers.
     */
    public List<ExoPlayer> players;
    LinearLayout shareLayout, videoContainer;
    CardView videoCard;

    /**
     * Stops and releases each player in turn; a failure on one is swallowed so the rest are still
     * released. Called from onDestroy before the superclass.
     */
    private void stopPlayers() {
        if (players != null) {
            for (int i = 0; i < players.size(); i++) {
                try {
                    players.get(i).stop();
                    players.get(i).release();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Player whose fullscreen button was tapped last; onActivityResult applies the returned
     * position and play state to it. Null until the first tap.
     */
    ExoPlayer currentPlayer = null;


    /**
     * Posts a BlogSingle request carrying whichever of postId and slug are set, and renders the
     * reply. Any parse failure or network error shows a retry view that calls this method again,
     * which reads the fields afresh.
     */
    void loadBlog() {

        // request CallBacks

        showLoading();
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // A reply after the screen is gone would build players that nothing releases.
                if (isDestroyed())
                    return;
                hideStatusViews();

                JSONObject postObject = null;
                try {
                    // The reply is a JSON array whose first element is the post; an empty array or
                    // non-JSON text throws into the retry path below.
                    postObject = new JSONArray(response).getJSONObject(0);
                    // Raw newlines become <br /> because HTML rendering collapses them, and
                    // carriage returns are dropped so CRLF yields a single break; for example
                    // "a\r\nb" becomes "a<br />b". Entities are then unescaped before rendering.
                    String html = StringEscapeUtils.unescapeHtml4(
                            postObject.get("desc").toString().replace("\n", "<br />").replace("\r", "")
                    );

                    // HtmlImageGetter receives the target view and this activity for images in the
                    // body; no tag handler is passed.
                    descView.setText(Html.fromHtml(html, new HtmlImageGetter(descView, ActivitySingleBlog.this), null));
                    descView.setMovementMethod(LinkMovementMethod.getInstance()); // without LinkMovementMethod, link can not click
                    // Links take the app's primary colour, which is stored as hex without the
                    // leading #.
                    descView.setLinkTextColor(Color.parseColor("#" + settings.getPrimaryColor()));

                    titleView.setText(StringEscapeUtils.unescapeHtml4(postObject.get("title").toString()));

                    // if opened by slug, the title is only known now
                    if (title.equalsIgnoreCase("")) {
                        // The raw title is kept in the field, while the toolbar shows the
                        // unescaped text already in titleView.
                        title = postObject.get("title").toString();
                        setupToolbar(ActivitySingleBlog.this,
                                titleView.getText().toString(),
                                getString(R.string.full_text));
                    }


                    // Kept from the reply so the share link and later requests use the server's
                    // slug even when the screen was opened by id.
                    slug = postObject.get("slug").toString();
                    // optString falls back to the current postId when the reply has no id, so a
                    // slug-opened screen gets an id for comments only if the server sends one.
                    postId = postObject.optString("id", postId);


                    // An empty image field hides the image card instead of loading anything.
                    if (postObject.get("image").toString().length() > 0) {
                        Glide.with(ActivitySingleBlog.this).load(postObject.get("image").toString()).into(imageView);

                    } else {
                        findViewById(R.id.image_card).setVisibility(View.GONE);
                    }

                    // Separately from the image check, the card is hidden unless the blog slider
                    // setting is "on" (case ignored).
                    if (!settings.getBlogSliderStatus().equalsIgnoreCase("on")) {
                        findViewById(R.id.image_card).setVisibility(View.GONE);
                    }

                    shareLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            // Built at tap time from the current view text, so it carries the
                            // rendered body rather than the HTML.
                            String shareBodyText = titleView.getText().toString() + " \n ";
                            shareBodyText += descView.getText().toString() + " \n ";

                            // Title plus body is capped at 150 characters: a 200-character text
                            // keeps its first 150 and gets " ...  \n " appended before the link.
                            if (shareBodyText.length() > 150) {
                                shareBodyText = shareBodyText.substring(0, 150) + " ...  \n ";
                            }

                            // The link is the request URL cut before the last occurrence of the
                            // marker string, followed by blog/ and the slug.
                            shareBodyText += General.getInstance().buildUrl().substring(
                                    0, General.getInstance().buildUrl().lastIndexOf("CharsooghApp")) + "blog/" + slug;
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_wthh)));
                        }
                    });


                    // Set Extra medias
                    try {
                        // Audio and video player size
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        int screenWidth = displaymetrics.widthPixels;

                        // Video URLs come one per line. A missing key throws into the outer catch,
                        // which hides the video card.
                        String videos = postObject.get("videos").toString();

                        if (videos.trim().length() > 0) {

                            String[] videoList = videos.split("\n");
                            if (videoList.length > 0) {
                                for (int i = 0; i < videoList.length; i++) {
                                    try {

                                        // Each line is trimmed and becomes its own player; the
                                        // inner catch skips a line that fails and moves on to the
                                        // next.
                                        final String url = videoList[i].trim();
                                        final ExoPlayer player =
                                                new MediaPlayerFactory().buildPlayer(ActivitySingleBlog.this, url);

                                        PlayerView playerView = new PlayerView(ActivitySingleBlog.this);

                                        // Set player into player View
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                                                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(0, 10, 0, 10);
                                        // Height is 65% of the screen width whatever the video's
                                        // own ratio: a 1080-pixel-wide screen gives 702 pixels.
                                        params.height = (int) ((screenWidth) * 0.65); // Video Ratio

                                        playerView.setLayoutParams(params);
                                        playerView.setPlayer(player);


                                        // Set player View into videoPlayerContainer
                                        final View videoPlayerContainer =
                                                LayoutInflater.from(ActivitySingleBlog.this)
                                                        .inflate(R.layout.video_player_container, null, false);
                                        ((TextView) videoPlayerContainer.findViewById(R.id.video_title)).setText("");

                                        ((LinearLayout) videoPlayerContainer.findViewById(R.id.videoPlayerContainerLL)).addView(playerView);

                                        videoPlayerContainer.findViewById(R.id.switch_fullscreen).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // playing only when set to play and in the ready state
                                                boolean isPlaying = false;
                                                // Counted as playing only if play is requested and
                                                // the player is ready. A buffering or paused player
                                                // yields false, so fullscreen then starts paused.
                                                if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
                                                    isPlaying = true;
                                                }

                                                // The inline player is paused so only the fullscreen
                                                // screen plays; the position is read after pausing
                                                // and sent as seek.
                                                player.setPlayWhenReady(false);

                                                // Set before launching so onActivityResult knows
                                                // which inline player to resume; request code 12
                                                // links the two.
                                                currentPlayer = player;
                                                Intent intent = new Intent(ActivitySingleBlog.this, FullScreenVideoExoplayer.class);
                                                intent.putExtra("url", "" + url);
                                                intent.putExtra("seek", player.getCurrentPosition());
                                                intent.putExtra("isPlaying", isPlaying);
                                                startActivityForResult(intent, 12);
                                            }
                                        });


                                        // add videoPlayerContainer into main container
                                        videoContainer.addView(videoPlayerContainer);

                                        // add to  stop context
                                        players.add(player);

                                    } catch (Exception e) {

                                    }
                                }

                            } else {
                                videoCard.setVisibility(View.GONE);
                            }
                        } else {
                            videoCard.setVisibility(View.GONE);
                        }


                    } catch (Exception e) {
                        videoCard.setVisibility(View.GONE);
                    }


                } catch (Exception e) {
                    // Any parse or rendering failure in the block above offers a retry that runs
                    // loadBlog again with the current postId and slug.
                    showErrorWithRetry(new Runnable() {
                        @Override
                        public void run() {
                            loadBlog();
                        }
                    });
                    return;
                }


                // Reached only after a successful parse, because the catch above returns;
                // postObject is non-null here. A missing "visit" key leaves visitsView
                // unchanged.
                try {

                    // A setting of "no" (case ignored) hides the counter; any other value shows
                    // the reply's visit value followed by the localized label.
                    if (settings.getBlogVisitEnable().equalsIgnoreCase("no")) {
                        visitsView.setVisibility(View.GONE);
                    } else {
                        String visits = postObject.get("visit").toString();
                        visitsView.setText(visits + " " + getString(R.string.visits_));
                    }
                } catch (Exception ee) {

                }

            }
        };

        // Network or server errors reported by Volley also offer a retry through loadBlog.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideStatusViews();
                showErrorWithRetry(new Runnable() {
                    @Override
                    public void run() {
                        loadBlog();
                    }
                });


            }
        };

        // POST to the shared endpoint. getParams runs when the request is sent, so it uses the
        // field values at that moment.
        StringRequest request = new StringRequest(
                Request.Method.POST, General.getInstance().buildUrl(),
                responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "BlogSingle");

                // Each key is left out when it is null. After a successful reply slug is always
                // set, so later requests send it too.
                if (postId != null) {
                    params.put("postId", postId);
                }

                if (slug != null) {
                    params.put("slug", slug);
                }

                return params;
            }
        };

        // Caching is off for this request and the shared queue's whole cache is cleared, so each
        // load reaches the server.
        request.setShouldCache(false);
        General.getInstance().getRequestQueue().getCache().clear();
        General.getInstance().addToRequestQueue(request);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the fullscreen result is handled; a missing intent or bundle leaves the inline
        // player paused where it was.
        if (requestCode == 12) {
            if (null != data) {
                Bundle bundle = data.getExtras();
                if (null != bundle) {
                    try {

                        // The returned position and play state are applied to the player that
                        // launched fullscreen; absent extras read as 0 and false.
                        if (currentPlayer != null) {
                            long seek = bundle.getLong("seek");
                            currentPlayer.seekTo(seek);

                            boolean isPlay = bundle.getBoolean("isPlaying");

                            currentPlayer.setPlayWhenReady(isPlay);
                        }

                    } catch (Exception eee) {

                    }
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_blog);

        titleView = (TextView) findViewById(R.id.blog_title);
        descView = (TextView) findViewById(R.id.blog_desc);
        imageView = (ImageView) findViewById(R.id.blog_image);
        shareLayout = (LinearLayout) findViewById(R.id.share_LL);
        visitsView = (TextView) findViewById(R.id.visit_tv);
        videoContainer = (LinearLayout) findViewById(R.id.audioVideoLL);
        videoCard = (CardView) findViewById(R.id.video_player_card);

        players = new ArrayList<>();


        // from intent filter
        if (getIntent().getData() != null) {
            // A deep link's path with every slash removed is the id: /123 becomes 123.
            postId = getIntent().getData().getPath();
            postId = postId.replace("/", "");
            title = getString(R.string.blog_content);
        } else if (getIntent().getExtras() != null &&
                getIntent().getExtras().getString("slug") != null) {
            slug = getIntent().getExtras().getString("slug");
            // An empty title marks the slug case; the reply handler fills it and sets up the
            // toolbar again.
            title = "";

        } else {
            // Otherwise the postId and title extras supply both values.
            postId = getIntent().getExtras().getString("postId");
            title = getIntent().getExtras().getString("title");
        }


        setupToolbar(this, title, getString(R.string.full_text));
        hideSearchIcon();

        try {
            setupFooterBack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // Starts the first load once the views and toolbar exist, since the reply handler writes
        // to the view fields set above.
        loadBlog();

        // The comments screen gets the unescaped title and the postId as they stand at tap time,
        // with isWoo false.
        findViewById(R.id.comment_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivitySingleBlog.this, CommentsActivity.class);
                intent.putExtra("title", StringEscapeUtils.unescapeHtml4(title));
                intent.putExtra("postId", postId);
                intent.putExtra("isWoo", false);
                startActivity(intent);

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Players are released before the superclass teardown; a reply arriving afterwards is
        // ignored by the isDestroyed check.
        stopPlayers();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pausing keeps each player and its position so playback can resume; release happens only
        // in onDestroy.
        try {
            for (int i = 0; i < players.size(); i++) {
                try {
                    players.get(i).setPlayWhenReady(false);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        super.onPause();
    }
}
