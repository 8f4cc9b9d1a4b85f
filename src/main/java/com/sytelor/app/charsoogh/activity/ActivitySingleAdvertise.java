/*
 * Shows one listing in full. It takes a post id from a deep-link path or an intent extra, posts a
 * getSinglePost request, and fills the title, date, price, media, description, fields, map,
 * contact, related lists, banner and owner card from the first postData object. Each section of
 * the response handler runs inside its own try, so a missing key hides or skips only that section,
 * while a failure outside those blocks offers a retry that reruns loadPost. ExoPlayers built for
 * the videos are collected in playerList, paused in onPause and released in onDestroy, and the one
 * sent to full screen is kept in playingPlayer until onActivityResult restores its position.
 */
package com.sytelor.app.charsoogh.activity;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.ui.PlayerView;
import com.smarteist.autoimageslider.SliderView;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.CustomWebViewClient;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.HtmlImageGetter;
import com.sytelor.app.charsoogh.utils.MediaPlayerFactory;

import de.hdodenhof.circleimageview.CircleImageView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import app.listing.ui.shared.adapter.FieldsAdapter;
import app.listing.ui.shared.adapter.ReportAdapter;
import app.listing.ui.shared.adapter.RelatedAdapter;
import app.listing.ui.shared.adapter.SliderAdapter;
import app.listing.ui.shared.model.AdItem;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls settings, showLoading, hideStatusViews and showErrorWithRetry without qualification, so
 * they are inherited. Every network path here uses them to switch between the loading, content and
 * retry states.
 */
public class ActivitySingleAdvertise extends ToolbarActivity {

    CardView fullWidthCard;
    NestedScrollView nsv;
    LinearLayout mToolbar;
    RecyclerView fieldsRecycler;
    CardView contactCard;
    TextView titleText;
    TextView headTitleText;
    TextView dateText;
    TextView priceText;
    TextView descText;
    ImageView bookmarkIcon;
    TextView districtText;
    TextView featuredText;
    TextView visitedText;
    RecyclerView relatedRecycler;
    /**
     * Set once in onCreate before loadPost runs. It is read by both request bodies, the share
     * text, every bookmark check and the comments intent.
     */
    String postId;
    TextView warningText;
    TextView relatedNameText;
    WebView mapWebView;
    LinearLayout navigationLayout;
    CardView commentCard;
    LinearLayout commentLayout;
    LinearLayout advertiseBoxLayout;
    ImageView advertiseImage;
    TextView advertiseIdText;
    TextView ladderLabel;
    RecyclerView otherAdsRecycler;
    CardView videoPlayerCard;
    CardView secureCard;
    TextView categoryText;
    /**
     * Holds every ExoPlayer built from the videos field, in display order. It is created in
     * onCreate before loadPost so the response handler can append to it. onPause pauses each entry
     * and onDestroy stops and releases each one.
     */
    public List<ExoPlayer> playerList;
    SliderView slider;
    /**
     * True when the activity was opened with a data URI. In that case getParams sends city "-1"
     * instead of the saved city.
     */
    boolean fromDeepLink = false;
    LinearLayout audioVideoLayout;
    /**
     * The player last handed to the full-screen activity. onActivityResult applies the returned
     * position and play state to it. It stays null until a fullscreen button is tapped, and
     * onActivityResult then does nothing.
     */
    ExoPlayer playingPlayer=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_advertise_activty);
        try {
            JSONObject mapStyle = new JSONObject(settings.getExtraMap());
            String style = mapStyle.get("style").toString();
            String marker = mapStyle.get("marker").toString();
        } catch (Exception e) {
        }
        findViewById(R.id.cresento);
        fullWidthCard = findViewById(R.id.show_full_width_card);
        nsv = findViewById(R.id.nested);
        mToolbar = findViewById(R.id.mToolbar);
        fieldsRecycler = findViewById(R.id.fields_row_recycler);
        contactCard = findViewById(R.id.card_contact);
        titleText = findViewById(R.id.title_tv);
        headTitleText = findViewById(R.id.head_title_tv);
        dateText = findViewById(R.id.date_tv);
        priceText = findViewById(R.id.price_tv);
        descText = findViewById(R.id.desc_tv);
        bookmarkIcon = findViewById(R.id.bookmark_iv);
        districtText = findViewById(R.id.district_tv);
        featuredText = findViewById(R.id.featured_tv);
        visitedText = findViewById(R.id.visited_tv);
        relatedRecycler = findViewById(R.id.recycler_relative);
        warningText = findViewById(R.id.warning_tv);
        relatedNameText = findViewById(R.id.related_name_tv);
        navigationLayout = findViewById(R.id.navigation_ll);
        commentCard = findViewById(R.id.comment_card);
        commentLayout = findViewById(R.id.commentLL);
        advertiseBoxLayout = findViewById(R.id.advertiseBoxLL);
        advertiseImage = findViewById(R.id.advIv);
        advertiseIdText = findViewById(R.id.advertise_id);
        ladderLabel = findViewById(R.id.is_laddered_tv);
        otherAdsRecycler = findViewById(R.id.recycler_other_ads);
        audioVideoLayout = findViewById(R.id.audioVideoLL);
        videoPlayerCard = findViewById(R.id.video_player_card);
        secureCard = findViewById(R.id.card_secure);
        categoryText = findViewById(R.id.category_name_tv);
        // A data URI counts as a deep link: the post id is the URI path with every slash removed,
        // so a path "/123/" gives "123". Otherwise the "postId" extra must be present, because
        // getExtras() is dereferenced directly.
        if (getIntent().getData() != null) {
            Uri data = getIntent().getData();
            fromDeepLink = true;
            postId = data.getPath().toString();
            postId = postId.replace("/", "");
        } else {
            postId = getIntent().getExtras().getString("postId");
        }
        slider = findViewById(R.id.slider);
        // The primary color from settings is used without a leading '#', so one is prefixed here.
        // A malformed value makes Color.parseColor throw IllegalArgumentException, and nothing
        // here catches it.
        contactCard.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        // The list must exist before loadPost, because its response handler adds players to it and
        // onPause/onDestroy iterate over it.
        playerList = new ArrayList<>();

        // This only queues the request; everything it fills happens in the response listener. The
        // listener also reads views assigned further down, such as mapWebView, so it depends on
        // the response arriving after onCreate returns.
        loadPost();

        findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
        try {
            // The icon shows the favorites list as it is at creation. A JSONException from the
            // lookup is printed and leaves the icon as the layout defines it.
            if (isBookmarked(postId)) {

                bookmarkIcon.setImageResource(R.drawable.bookmark_filled_ic);
            } else {
                bookmarkIcon.setImageResource(R.drawable.bookmark_empty_ic);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bookmarkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each tap re-reads the favorites rather than trusting the icon, so the toggle
                    // stays correct after the contact dialog has added the post. The icon and
                    // toast change only after settings has been updated.
                    if (isBookmarked(postId)) {
                        //remove from bookmark
                        settings.removeFavorite(postId);
                        bookmarkIcon.setImageResource(R.drawable.bookmark_empty_ic);
                        Toast.makeText(ActivitySingleAdvertise.this, getString(R.string.remove_from_favorite), Toast.LENGTH_SHORT).show();
                    } else {
                        //add to bookmark
                        settings.addFavorite(postId);
                        Toast.makeText(ActivitySingleAdvertise.this, getString(R.string.added_to_favorite), Toast.LENGTH_SHORT).show();
                        bookmarkIcon.setImageResource(R.drawable.bookmark_filled_ic);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        });

        // The report row opens the list of preset reasons; free text is reached from inside that
        // dialog.
        findViewById(R.id.reportLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReportDialog();
            }
        });
        mapWebView = findViewById(R.id.webview);
        // When maps are off, the map block and navigation row are hidden up front. The response
        // handler checks the same flag again, so this covers the time before the response.
        if (!settings.isMapActive()) {
            findViewById(R.id.map_all_ll).setVisibility(View.GONE);
            navigationLayout.setVisibility(View.GONE);
        }


        // Both labels take the same primary color as the contact card, with the same '#' prefix
        // rule.
        ladderLabel.setTextColor(Color.parseColor("#" + settings.getPrimaryColor()));
        featuredText.setTextColor(Color.parseColor("#" + settings.getPrimaryColor()));
    }

    /**
     * Shows nothing by itself. It replaces the contact card's click listener, so that afterwards
     * tapping the card, or the price, which forwards to the card, shows this warning with a button
     * to PlansActivity instead of the contact details. It only takes effect because loadPost calls
     * it after the contact listener has been set.
     */
    private void showPlanRestrictionDialog(final String warning) {
        findViewById(R.id.card_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(ActivitySingleAdvertise.this);
                dialog.setContentView(R.layout.dialog_normal);
                TextView title_tv = dialog.findViewById(R.id.title_tv);
                TextView desc_tv = dialog.findViewById(R.id.desc_tv);
                TextView yes = dialog.findViewById(R.id.yes);
                title_tv.setText(R.string.ad_visit_limit);
                desc_tv.setText(warning);
                yes.setText(R.string.membership_buyy);
                dialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        startActivity(new Intent(ActivitySingleAdvertise.this, PlansActivity.class));
                    }
                });
                // A transparent window background keeps the dialog's default frame from showing
                // behind the inflated layout. Every dialog in this class does the same.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        });
    }

    /**
     * Turns each entry of settings' report items into a string and lists them vertically;
     * ReportAdapter receives both the dialog and the activity. If the items can't be read, the
     * JSONException is printed and the dialog still opens, without a list.
     */
    private void showReportDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.show_report_dialog);
        RecyclerView recyclerView = dialog.findViewById(R.id.recycler);
        JSONArray array;
        try {
            array = settings.getReportItems();
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.get(i).toString());
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            recyclerView.setAdapter(new ReportAdapter(dialog, ActivitySingleAdvertise.this, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.findViewById(R.id.otherReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This dialog is dismissed before the free-text dialog opens, so only one of the
                // two is ever on screen.
                dialog.dismiss();
                showReportEditDialog();
            }
        });
        dialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    } // onLowMemory

    @Override
    public void onResume() {

        super.onResume();

    } // onResume

    /**
     * Each player is handled in its own try, so one failing player does not stop the rest from
     * getting setPlayWhenReady(false).
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            for (int i = 0; i < playerList.size(); i++) {
                try {
                    // Pausing only clears playWhenReady, so each player keeps its buffer and
                    // position. onResume does not restart playback.
                    playerList.get(i).setPlayWhenReady(false);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    } // onPause

    @Override
    public void onStop() {
        super.onStop();
    } // onStop

    /**
     * Players are stopped and released before the superclass teardown. releasePlayers does nothing
     * if the list is null.
     */
    @Override
    protected void onDestroy() {
        releasePlayers();
        super.onDestroy();
    } // onDestroy


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    } // onSaveInstanceState

    @Override
    public void onStart() {

        super.onStart();

    } // onStart

    /**
     * stop() then release() on every player, each guarded. The list itself is kept, so a second call
     * repeats the calls on the same objects.
     */
    private void releasePlayers() {
        if (playerList != null) {
            for (int i = 0; i < playerList.size(); i++) {
                try {
                    playerList.get(i).stop();
                    playerList.get(i).release();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Shows the loading view and queues an uncached POST to General's URL on the shared request
     * queue; the body comes from getParams below. A network error, or an exception outside a
     * section's own try, hands showErrorWithRetry a Runnable that calls loadPost again, so a retry
     * repeats the whole request.
     */
    private void loadPost() {
        showLoading();
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                General.getInstance().buildUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Status views are cleared first, so the not-available view, or an error
                        // shown later, replaces the loading state.
                        hideStatusViews();
                        try {
                            JSONObject advertiseObject, responseObject;
                            responseObject = new JSONObject(response);
                            JSONArray postData = responseObject.getJSONArray("postData");
                            // Only the first element of postData is used. A missing postData key
                            // throws into the outer catch and offers a retry. An empty array shows
                            // the not-available view and returns before any section runs, so none
                            // of the click listeners below are attached.
                            if (postData.length() > 0) {
                                advertiseObject = postData.getJSONObject(0);
                            } else {
                                findViewById(R.id.not_available_ll).setVisibility(View.VISIBLE);
                                return;
                            }
                            try {
                                // Titles arrive HTML-escaped. unescapeHtml4 turns entities such as
                                // &amp; back into characters before both title views receive the
                                // text.
                                String title = advertiseObject.get("title").toString();
                                title = StringEscapeUtils.unescapeHtml4(title);
                                headTitleText.setText(title);
                                titleText.setText(title);
                            } catch (Exception e) {
                            }
                            try {
                                // The "normal" date mode shows the "date" value and any other mode
                                // shows "human_diff". A removeDate setting of "on" then blanks the
                                // view whichever one was chosen.
                                if (settings.getDateSelect().equalsIgnoreCase("normal")) {
                                    String date = advertiseObject.get("date").toString();
                                    dateText.setText(date);
                                } else {
                                    String date = advertiseObject.get("human_diff").toString();
                                    dateText.setText(date);
                                }
                            } catch (Exception e) {
                            }
                            if (settings.getRemoveDate().equalsIgnoreCase("on")) {
                                dateText.setText("");
                            }
                            try {
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                int screenWidth = displayMetrics.widthPixels;
                                // Videos arrive as one string with one URL per line. A blank or
                                // whitespace-only string hides the video card, and so does a
                                // missing key, which lands in the catch below.
                                String videos = advertiseObject.get("videos").toString();
                                if (videos.trim().length() > 0) {
                                    String[] vids = videos.split("\n");
                                    if (vids.length > 0) {
                                        // Each trimmed URL gets its own player from
                                        // MediaPlayerFactory and its own PlayerView inside a newly
                                        // inflated container. An exception while building one
                                        // skips just that video, and the rest still load.
                                        for (int i = 0; i < vids.length; i++) {
                                            try {
                                                final String videoUrl = vids[i].trim();
                                                final ExoPlayer player = new MediaPlayerFactory().buildPlayer(ActivitySingleAdvertise.this, videoUrl);
                                                PlayerView videoSurfaceView = new PlayerView(ActivitySingleAdvertise.this);
                                                LinearLayout.LayoutParams videoSurfaceLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                videoSurfaceLp.setMargins(0, 10, 0, 10);
                                                // The surface is 65% of the screen width tall, for
                                                // example 702 px on a 1080 px wide screen. Margins
                                                // are given in raw pixels.
                                                videoSurfaceLp.height = (int) (screenWidth * 0.65);
                                                videoSurfaceView.setLayoutParams(videoSurfaceLp);
                                                videoSurfaceView.setPlayer(player);
                                                View playerContainer = LayoutInflater.from(ActivitySingleAdvertise.this).inflate(R.layout.video_player_container, null, false);
                                                TextView videoTitle = playerContainer.findViewById(R.id.video_title);
                                                videoTitle.setText("");
                                                LinearLayout videoSurfaceContainer = playerContainer.findViewById(R.id.videoPlayerContainerLL);
                                                videoSurfaceContainer.addView(videoSurfaceView);
                                                playerContainer.findViewById(R.id.switch_fullscreen).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        boolean isPlay=false;
                                                        // Counts as playing only when playback is requested
                                                        // and the player is ready. A paused or
                                                        // still-buffering player is therefore sent as not
                                                        // playing.
                                                        if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY){
                                                            isPlay=true;
                                                        }
                                                        // The local player is paused and remembered before
                                                        // the hand-over, so it stays silent while the
                                                        // full-screen activity plays, and the result can be
                                                        // applied back to it in onActivityResult.
                                                        player.setPlayWhenReady(false);
                                                        playingPlayer=player;
                                                        Intent intent = new Intent(ActivitySingleAdvertise.this, FullScreenVideoExoplayer.class);
                                                        intent.putExtra("url", "" + videoUrl);
                                                        intent.putExtra("seek", player.getCurrentPosition());
                                                        intent.putExtra("isPlaying", isPlay);
                                                        // Request code 12 is the code onActivityResult
                                                        // matches before it reads "seek" and "isPlaying"
                                                        // back.
                                                        startActivityForResult(intent,12);
                                                    }
                                                });
                                                audioVideoLayout.addView(playerContainer);
                                                playerList.add(player);
                                            } catch (Exception ex) {
                                            }
                                        }
                                    } else {
                                        videoPlayerCard.setVisibility(View.GONE);
                                    }
                                } else {
                                    videoPlayerCard.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                videoPlayerCard.setVisibility(View.GONE);
                            }
                            try {
                                String price = advertiseObject.get("price").toString();
                                // An empty price or "0" shows the configured zero-price text on
                                // its own, without the price label or currency. Otherwise the
                                // digits are grouped, so "2500000" becomes "2,500,000" with the
                                // default locale's separator. A value that isn't a plain long,
                                // such as "12.5" or one too long to parse, throws and is shown as
                                // received.
                                if (price.equalsIgnoreCase("") || price.equalsIgnoreCase("0")) {
                                    price = settings.getZeroPrice();
                                    priceText.setText(price);
                                } else {
                                    try {
                                        price = String.format("%,d", BigInteger.valueOf(Long.parseLong(price)));
                                        priceText.setText(getString(R.string.price) + ": " + price + " " + settings.getCurrency());
                                    } catch (Exception e) {
                                        priceText.setText(getString(R.string.price) + ": " + price + " " + settings.getCurrency());
                                    }

                                }
                                // Tapping the price forwards to whatever listener the contact card
                                // has at that moment: the contact dialog, the login prompt or the
                                // plan restriction.
                                priceText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            contactCard.callOnClick();
                                        } catch (Exception ex) {
                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }
                            try {
                                // A setting of "no" blanks the id line. Any other value shows the
                                // advertise_id label followed by the post's "id".
                                if (settings.getAdIdShow().equalsIgnoreCase("no")) {
                                    advertiseIdText.setText("");
                                } else {
                                    String advertiseId = advertiseObject.get("id").toString();
                                    advertiseIdText.setText(getString(R.string.advertise_id) + " " + advertiseId);
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // The category name is read now, but cat_id is read only when the
                                // label is tapped. If cat_id is missing, the tap does nothing.
                                final String categoryName = advertiseObject.get("cat").toString();
                                categoryText.setText("| " + categoryName);
                                categoryText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            String categoryId = advertiseObject.get("cat_id").toString();
                                            Intent intent = new Intent(ActivitySingleAdvertise.this, ActivityCatArchive.class);
                                            intent.putExtra("catId", categoryId);
                                            intent.putExtra("title", categoryName);
                                            startActivity(intent);
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }
                            try {
                                // The ladder label shows only for "yes" and the featured label
                                // only for "true", both compared ignoring case. A missing key
                                // leaves the visibility the layout gives.
                                String isLadder = advertiseObject.get("is_ladder").toString();
                                if (isLadder.equalsIgnoreCase("yes")) ladderLabel.setVisibility(View.VISIBLE);
                                else ladderLabel.setVisibility(View.GONE);
                            } catch (Exception e) {
                            }
                            try {
                                String isFeatured = advertiseObject.get("featured").toString();
                                if (isFeatured.equalsIgnoreCase("true")) featuredText.setVisibility(View.VISIBLE);
                                else featuredText.setVisibility(View.GONE);
                            } catch (Exception e) {
                            }
                            try {
                                // A non-empty warning other than "false" is rendered as HTML with
                                // clickable links. Otherwise the warning view is hidden.
                                if (settings.getWarning().length() > 0 && !settings.getWarning().equalsIgnoreCase("false")) {
                                    warningText.setText(Html.fromHtml(settings.getWarning()));
                                    warningText.setMovementMethod(LinkMovementMethod.getInstance());
                                } else {
                                    warningText.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // A visit setting of "no" hides the counter. Otherwise it shows
                                // the raw "visit" value followed by the visits label.
                                if (settings.getVisitEnabled().equalsIgnoreCase("no")) {
                                    visitedText.setVisibility(View.GONE);
                                } else {
                                    String visit = advertiseObject.get("visit").toString();
                                    visitedText.setText(visit + " " + ActivitySingleAdvertise.this.getString(R.string.visits_));
                                }
                            } catch (Exception e) {
                            }

                            try {
                                DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                                // The slider is made half the screen width plus 100 px tall, for
                                // example 540 + 100 = 640 px on a 1080 px screen.
                                int width = (int) ((float) displaymetrics.widthPixels / 2);
                                slider.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width + 100));
                                try {
                                    String image = advertiseObject.get("image").toString();
                                    // With no image ("false" or empty), the adapter gets one empty
                                    // entry and a null gallery, and the full-width card is hidden.
                                    // Otherwise the main image comes first and each gallery "url"
                                    // follows, so image A with two gallery items gives [A, g0,
                                    // g1]. A missing gallery key throws before the adapter is set,
                                    // which leaves the slider empty.
                                    if (image.equalsIgnoreCase("false") || image.equalsIgnoreCase("")) {
                                        List<String> list = new ArrayList<>();
                                        list.add("");
                                        SliderAdapter adapter = new SliderAdapter(ActivitySingleAdvertise.this, list, null, image);
                                        slider.setSliderAdapter(adapter);
                                        fullWidthCard.setVisibility(View.GONE);
                                    } else {
                                        JSONArray gallery = advertiseObject.getJSONArray("gallery");
                                        List<String> list = new ArrayList<>();
                                        list.add(image);
                                        if (gallery.length() > 0) {
                                            for (int i = 0; i < gallery.length(); ++i) {
                                                JSONObject i_obj = gallery.getJSONObject(i);
                                                list.add(i_obj.get("url").toString());
                                            }
                                        }
                                        SliderAdapter adapter = new SliderAdapter(ActivitySingleAdvertise.this, list, gallery, image);
                                        slider.setSliderAdapter(adapter);
                                        fullWidthCard.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // Line breaks become <br /> before parsing because fromHtml
                                // collapses raw newlines, and CRs are dropped so a CRLF yields one
                                // break. Entities are unescaped afterwards, so encoded tags such
                                // as &lt;b&gt; render as markup. Images go through
                                // HtmlImageGetter, and links become tappable.
                                String content = advertiseObject.get("content").toString();
                                content = content.replace("\n", "<br />");
                                content = content.replace("\r", "");
                                content = StringEscapeUtils.unescapeHtml4(content);
                                descText.setText(Html.fromHtml(content, new HtmlImageGetter(descText, ActivitySingleAdvertise.this), null));
                                descText.setMovementMethod(LinkMovementMethod.getInstance());
                            } catch (Exception e) {
                            }
                            try {
                                // Each field becomes a row {name, value, is_only, only_admin,
                                // is_numeric} for FieldsAdapter, in that index order. The value is
                                // trimmed and stripped of line breaks. Rows with only_admin "yes"
                                // or an empty value are dropped. only_admin and is_numeric default
                                // to "" when absent or null, but a field without name, value or
                                // is_only throws and leaves the whole list unset.
                                JSONArray fields = advertiseObject.getJSONArray("fields");
                                List<String[]> fieldRows = new ArrayList<>();
                                for (int i = 0; i < fields.length(); ++i) {
                                    JSONObject i_obj = fields.getJSONObject(i);
                                    String name = i_obj.get("name").toString();
                                    String value = i_obj.get("value").toString();
                                    value = value.trim();
                                    value = value.replace("\n", "");
                                    value = value.replace("\r", "");
                                    String isOnly = i_obj.get("is_only").toString();
                                    String isOnlyAdmin = "";
                                    String isNumeric = "";
                                    try {
                                        if (!i_obj.isNull("only_admin")) {
                                            isOnlyAdmin = i_obj.get("only_admin").toString();
                                        }
                                    } catch (Exception ex) {
                                    }
                                    try {
                                        if (!i_obj.isNull("is_numeric")) {
                                            isNumeric = i_obj.get("is_numeric").toString();
                                        }
                                    } catch (Exception ex) {
                                    }
                                    if (isOnlyAdmin.equalsIgnoreCase("yes")) {
                                        continue;
                                    }
                                    if (value.trim().length() > 0)
                                        fieldRows.add(new String[]{name, value, isOnly, isOnlyAdmin, isNumeric});

                                }
                                try {
                                    fieldsRecycler.setLayoutManager(new LinearLayoutManager(ActivitySingleAdvertise.this, RecyclerView.VERTICAL, false));
                                    FieldsAdapter adapter = new FieldsAdapter(ActivitySingleAdvertise.this, fieldRows);
                                    fieldsRecycler.setAdapter(adapter);
                                } catch (Exception e) {
                                }
                            } catch (Exception e) {
                            }

                            try {
                                // Names of the post's city categories are joined with a separator,
                                // skipping the entry whose term_id equals the selected city. For
                                // example, terms [selected city, A, B] show A, the separator, then
                                // B. If nothing remains, or the array can't be read, the district
                                // card is hidden.
                                JSONArray district = advertiseObject.getJSONArray("city_categories");
                                String text = "";
                                for (int i = 0; i < district.length(); ++i) {
                                    JSONObject i_obj = district.getJSONObject(i);
                                    String term_id = i_obj.get("term_id").toString();
                                    if (term_id.equalsIgnoreCase(settings.getCity())) continue;
                                    if (text.length() == 0) text += i_obj.get("name").toString();
                                    else text += " \u060c " + i_obj.get("name").toString();
                                }
                                if (text.length() > 0) {
                                    districtText.setText(text);
                                } else {
                                    findViewById(R.id.district_card).setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                findViewById(R.id.district_card).setVisibility(View.GONE);
                            }

                            // hide the price when the category requires it
                            try {
                                // The secure-payment block below uses the same
                                // General.containsItem test on cat_id. A missing cat_id leaves the
                                // price visible.
                                if (General.containsItem(ActivitySingleAdvertise.this, advertiseObject.get("cat_id").toString())) {
                                    priceText.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                            }

                            //region Show Map
                            try {
                                // The map needs maps to be enabled and both coordinates to be
                                // non-empty. Every other case, including a missing lat or long
                                // key, hides the map block and the navigation row.
                                if (settings.isMapActive()) {
                                    final String lat = advertiseObject.get("lat").toString();
                                    final String lng = advertiseObject.get("long").toString();
                                    if (!(lat).equalsIgnoreCase("")) {
                                        if (!(lng).equalsIgnoreCase("")) {

                                            CustomWebViewClient webViewClient = new CustomWebViewClient();
                                            webViewClient.setContext(ActivitySingleAdvertise.this);
                                            mapWebView.setWebViewClient(webViewClient);
                                            // JavaScript, geolocation and DOM/database storage are
                                            // turned on for the map page, with the geolocation
                                            // database kept under the app's files directory.
                                            mapWebView.getSettings().setJavaScriptEnabled(true);
                                            mapWebView.getSettings().setGeolocationEnabled(true);
                                            mapWebView.getSettings().setDatabaseEnabled(true);
                                            mapWebView.getSettings().setDomStorageEnabled(true);
                                            mapWebView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
                                            // The page URL joins settings' scheme, the
                                            // HOST_ADDRESS resource and the raw, unencoded
                                            // coordinates. For example, lat 10.5 and long 20.25
                                            // end the URL with
                                            // "/MapAndroid?single=true&lat=10.5&long=20.25".
                                            String mapUrl = settings.getScheme() + getResources().getString(R.string.HOST_ADDRESS) + "/MapAndroid?single=true" +
                                                    "&lat=" + lat + "&long=" + lng;

                                            mapWebView.loadUrl(mapUrl);

                                            navigationLayout.setVisibility(View.VISIBLE);
                                            navigationLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    String message = getString(R.string.ad_location_title);
                                                    String geoUri = "geo:" + lat + "," + lng;
                                                    // Builds a geo URI whose query is the encoded
                                                    // coordinates followed by the label in parentheses,
                                                    // plus zoom 16, for example
                                                    // "geo:10.5,20.25?q=10.5%2C20.25(label)&z=16". The
                                                    // system chooses which app handles the ACTION_VIEW.
                                                    Uri gmmIntentUri = Uri.parse(geoUri + "?q=" + Uri.encode(lat + "," + lng + "(" + message + ")") + "&z=16");
                                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                                    startActivity(mapIntent);
                                                }
                                            });
                                        } else {
                                            findViewById(R.id.map_all_ll).setVisibility(View.GONE);
                                            navigationLayout.setVisibility(View.GONE);
                                        }
                                    } else {
                                        findViewById(R.id.map_all_ll).setVisibility(View.GONE);
                                        navigationLayout.setVisibility(View.GONE);
                                    }
                                } else {
                                    findViewById(R.id.map_all_ll).setVisibility(View.GONE);
                                    navigationLayout.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                findViewById(R.id.map_all_ll).setVisibility(View.GONE);
                                navigationLayout.setVisibility(View.GONE);
                            }
                            //endregion

                            //region Contact Clicked
                            try {
                                // The contact data and both visibility flags are read before the
                                // listener is set. If any key is missing, the card gets no
                                // listener here, so tapping it or the price does nothing unless a
                                // plan restriction installs one later.
                                JSONObject contact = advertiseObject.getJSONObject("contact");

                                final String show_email = advertiseObject.get("show_email").toString();
                                final String show_whatsapp = advertiseObject.get("charsoogh_contact_whatsapp_show").toString();

                                final String phone = contact.get("phone").toString();
                                final String email = contact.get("email").toString();
                                contactCard.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        //region LoginChecker
                                        final String loginRequired = settings.getContactShow();

                                        // Contact details require login unless the setting is
                                        // "false", empty or "all". Any other value sends a guest
                                        // to LoginActivity with from_ad "yes" instead of opening
                                        // the dialog.
                                        if (!loginRequired.equalsIgnoreCase("false") &&
                                                !loginRequired.equalsIgnoreCase("")
                                                && !loginRequired.equalsIgnoreCase("all") && !settings.isLogged()) {

                                            Toast toast = Toast.makeText(ActivitySingleAdvertise.this,
                                                    getString(R.string.contact_information_only_for_users),
                                                    Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();

                                            Intent intent = new Intent(ActivitySingleAdvertise.this, LoginActivity.class);
                                            intent.putExtra("from_ad", "yes");
                                            startActivity(intent);
                                        } else {
                                            //endregion


                                            final Dialog dialog = new Dialog(ActivitySingleAdvertise.this);
                                            dialog.setContentView(R.layout.dialog_contact);
                                            TextView header_tv = dialog.findViewById(R.id.header_tv);
                                            TextView number_tv = dialog.findViewById(R.id.number_tv);
                                            TextView number_tv2 = dialog.findViewById(R.id.number_tv2);
                                            TextView email_tv = dialog.findViewById(R.id.email_tv);
                                            // The same phone fills both number views. The call and
                                            // SMS rows read the number back from number_tv, not
                                            // from the captured string.
                                            number_tv.setText(phone);
                                            number_tv2.setText(phone);
                                            email_tv.setText(email);
                                            // An email of "" or "-" hides the email row. The
                                            // show_email check near the end of this listener can
                                            // hide it as well.
                                            if (email.equalsIgnoreCase("") || email.equalsIgnoreCase("-"))
                                                dialog.findViewById(R.id.email_ll).setVisibility(View.GONE);


                                            // The WhatsApp row is shown only when the post's
                                            // WhatsApp flag is "yes"; otherwise it is hidden and
                                            // gets no listener.
                                            if (show_whatsapp.equalsIgnoreCase("yes")) {
                                                dialog.findViewById(R.id.whats_ll).setVisibility(View.VISIBLE);
                                                dialog.findViewById(R.id.whats_ll).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        try {

                                                            String whatsPhone = phone;
                                                            // A leading 0 is replaced with "98", so "0123456"
                                                            // becomes "98123456"; other numbers pass unchanged.
                                                            // The ad title is URL-encoded as the prefilled text,
                                                            // and a toast is shown instead when no activity can
                                                            // resolve the link. Any exception is swallowed.
                                                            if (whatsPhone.startsWith("0")) {
                                                                whatsPhone = "98" + whatsPhone.substring(1, phone.length());
                                                            }

                                                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                                            String url = "https://api.whatsapp.com/send?phone=" + whatsPhone + "&&text=" + URLEncoder.encode(titleText.getText().toString(), "UTF-8");

                                                            sendIntent.setData(Uri.parse(url));
                                                            if (sendIntent.resolveActivity(getPackageManager()) == null) {
                                                                Toast.makeText(ActivitySingleAdvertise.this, R.string.whats_not_Installed, Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                startActivity(sendIntent);
                                                            }
                                                        } catch (Exception ex) {

                                                        }
                                                    }
                                                });
                                            } else {
                                                dialog.findViewById(R.id.whats_ll).setVisibility(View.GONE);
                                            }

                                            // The address comes from the dialog's email view, so
                                            // it matches the contact email. ACTION_SENDTO with a
                                            // bare "mailto:" limits the chooser to apps that
                                            // handle mailto, and a toast is shown when none is
                                            // found.
                                            dialog.findViewById(R.id.email_ll).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Send mail
                                                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                                    String[] email = new String[]{email_tv.getText().toString()};
                                                    emailIntent.setData(Uri.parse("mailto:"));
                                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
                                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ad));
                                                    if (emailIntent.resolveActivity(getPackageManager()) != null) {
                                                        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_using)));
                                                    } else {
                                                        Toast.makeText(ActivitySingleAdvertise.this, getString(R.string.email_application_not_found), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });

                                            dialog.findViewById(R.id.call_ll).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // ACTION_DIAL opens the dialer with the number
                                                    // filled in and leaves placing the call to the user.
                                                    Intent i = new Intent(Intent.ACTION_DIAL);
                                                    i.setData(Uri.parse("tel:" + number_tv.getText().toString()));
                                                    startActivity(i);
                                                }
                                            });

                                            dialog.findViewById(R.id.sms_ll).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number_tv.getText().toString()));
                                                    sendIntent.putExtra("sms_body", "");
                                                    startActivity(sendIntent);
                                                }
                                            });

                                            // If the post is already a favorite, the dialog's
                                            // bookmark row is hidden. The row can only add a
                                            // favorite. On success it also fills the activity's
                                            // bookmark icon and closes the dialog, so both views
                                            // agree.
                                            ImageView bookmarkIcon2 = dialog.findViewById(R.id.dialog_bookmark_iv);
                                            try {
                                                if (isBookmarked(postId)) {

                                                    dialog.findViewById(R.id.bookmark_ll).setVisibility(View.GONE);
                                                    bookmarkIcon2.setImageResource(R.drawable.bookmark_filled_ic);
                                                } else {
                                                    bookmarkIcon2.setImageResource(R.drawable.bookmark_empty_ic);
                                                }
                                            } catch (Exception ee) {
                                            }

                                            dialog.findViewById(R.id.bookmark_ll).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    try {
                                                        if (isBookmarked(postId)) {
                                                            Toast.makeText(ActivitySingleAdvertise.this, getString(R.string.already_added_to_favorite), Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            //add to bookmark
                                                            settings.addFavorite(postId);
                                                            Toast.makeText(ActivitySingleAdvertise.this, getString(R.string.added_to_favorite_successfully), Toast.LENGTH_SHORT).show();
                                                            bookmarkIcon.setImageResource(R.drawable.bookmark_filled_ic);
                                                            dialog.dismiss();
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();

                                                    }
                                                }
                                            });

                                            dialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            // This runs after the email row's listener and its
                                            // empty-address check, so a show_email value of "on"
                                            // hides the row whatever the address is.
                                            if (show_email.equalsIgnoreCase("on"))
                                                dialog.findViewById(R.id.email_ll).setVisibility(View.GONE);
                                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            dialog.show();
                                        }
                                    }
                                });


                            } catch (Exception e) {
                            }

                            //endregion

                            findViewById(R.id.share_iv).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Shares the title and description as currently displayed,
                                    // then a link built from the request URL cut before its last
                                    // "CharsooghApp", plus "?p=" and the post id. For example,
                                    // "<base>CharsooghApp..." gives "<base>?p=<postId>".
                                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    String message = titleText.getText().toString() + " \n " + descText.getText().toString() + " \n ";
                                    intent.putExtra(Intent.EXTRA_TEXT, message + General.getInstance().buildUrl().substring(0, General.getInstance().buildUrl().lastIndexOf("CharsooghApp")) + "?p=" + postId);
                                    startActivity(Intent.createChooser(intent, getString(R.string.share_wthh)));
                                }
                            });

                            //region Related Posts
                            try {
                                // When enabled, each related item becomes an AdItem(ID, unescaped
                                // title, image) in a horizontal list, and an empty array hides the
                                // section. A missing "related" key is caught without hiding the
                                // section, unlike the other-ads block below, whose catch hides its
                                // section.
                                if (settings.getRelatedStatus().equalsIgnoreCase("on")) {
                                    relatedNameText.setText(settings.getRelatedName());
                                    List<AdItem> objectList = new ArrayList<>();
                                    JSONArray array = advertiseObject.getJSONArray("related");
                                    for (int i = 0; i < array.length(); ++i) {
                                        JSONObject i_obj = array.getJSONObject(i);
                                        String id = i_obj.get("ID").toString();
                                        String title = i_obj.get("title").toString();
                                        title = StringEscapeUtils.unescapeHtml4(title);
                                        String image = i_obj.get("image").toString();
                                        objectList.add(new AdItem(id, title, image));
                                    }

                                    if (objectList.size() > 0) {
                                        relatedRecycler.setLayoutManager(new LinearLayoutManager(ActivitySingleAdvertise.this, RecyclerView.HORIZONTAL, false));
                                        RelatedAdapter adapter = new RelatedAdapter(ActivitySingleAdvertise.this, objectList);
                                        relatedRecycler.setAdapter(adapter);
                                    } else {
                                        findViewById(R.id.related_LL).setVisibility(View.GONE);
                                    }
                                } else {
                                    findViewById(R.id.related_LL).setVisibility(View.GONE);
                                }

                            } catch (Exception e) {
                            }
                            //endregion


                            try {
                                // Uses the same item mapping and the same RelatedAdapter as
                                // related posts, fed from "other_ads". If the feature is off, the
                                // array is empty or the data can't be read, the section is hidden.
                                if (settings.getOtherAds().equalsIgnoreCase("on")) {

                                    List<AdItem> objectList = new ArrayList<>();
                                    JSONArray array = advertiseObject.getJSONArray("other_ads");
                                    for (int i = 0; i < array.length(); ++i) {
                                        JSONObject i_obj = array.getJSONObject(i);
                                        String id = i_obj.get("ID").toString();
                                        String title = i_obj.get("title").toString();
                                        title = StringEscapeUtils.unescapeHtml4(title);
                                        String image = i_obj.get("image").toString();
                                        objectList.add(new AdItem(id, title, image));
                                    }

                                    if (objectList.size() > 0) {
                                        otherAdsRecycler.setLayoutManager(new LinearLayoutManager(ActivitySingleAdvertise.this, RecyclerView.HORIZONTAL, false));
                                        RelatedAdapter adapter = new RelatedAdapter(ActivitySingleAdvertise.this, objectList);
                                        otherAdsRecycler.setAdapter(adapter);
                                    } else {
                                        findViewById(R.id.other_user_ads_LL).setVisibility(View.GONE);
                                    }
                                } else {
                                    findViewById(R.id.other_user_ads_LL).setVisibility(View.GONE);
                                }

                            } catch (Exception e) {
                                findViewById(R.id.other_user_ads_LL).setVisibility(View.GONE);
                            }

                            try {

                                // All five values must be present before the card gets a listener;
                                // a missing one hides the comment layout and leaves the card
                                // without a click action. The tap opens CommentsActivity with
                                // isWoo true and the rating values passed as strings.
                                final String title = StringEscapeUtils.unescapeHtml4(advertiseObject.get("title").toString());
                                final String average = advertiseObject.get("average").toString();
                                final String rating_count = advertiseObject.get("rating_count").toString();
                                final String rating_is_open = advertiseObject.get("rating_is_open").toString();
                                final String comment_is_open = advertiseObject.get("comment_is_open").toString();


                                commentCard.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(ActivitySingleAdvertise.this, CommentsActivity.class);
                                        intent.putExtra("title", title);
                                        intent.putExtra("postId", postId);
                                        intent.putExtra("isWoo", true);
                                        intent.putExtra("average", average);
                                        intent.putExtra("rating_count", rating_count);
                                        intent.putExtra("rating_is_open", rating_is_open);
                                        startActivity(intent);
                                    }
                                });


                                if (comment_is_open.equalsIgnoreCase("yes"))
                                    commentLayout.setVisibility(View.VISIBLE);
                                else commentLayout.setVisibility(View.GONE);


                            } catch (Exception e) {
                                commentLayout.setVisibility(View.GONE);
                            }
                            try {

                                // The secure-payment card shows only when the category isn't in
                                // General's list, secure_payment is "true" and the price is
                                // neither empty nor "0". Any missing key hides the card.
                                final String isSecurePayment = advertiseObject.get("secure_payment").toString();
                                final String advertiseId = advertiseObject.get("id").toString();
                                final String secureUrl = advertiseObject.get("secure_url").toString();
                                String categoryId = advertiseObject.get("cat_id").toString();

                                if (General.containsItem(ActivitySingleAdvertise.this, categoryId)) {
                                    secureCard.setVisibility(View.GONE);
                                } else {
                                    if (isSecurePayment.equalsIgnoreCase("true")) {
                                        String price = advertiseObject.get("price").toString();
                                        if (price.equalsIgnoreCase("") || price.equalsIgnoreCase("0")) {
                                            secureCard.setVisibility(View.GONE);
                                        } else {
                                            secureCard.setVisibility(View.VISIBLE);
                                            secureCard.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Guests are sent to LoginActivity. For logged-in
                                                    // users, a secure_url of "false" or empty shows a
                                                    // fixed toast; otherwise ActivityWebview opens
                                                    // secure_url with the ad id and the user id appended
                                                    // as query parameters.
                                                    if (settings.isLogged()) {
                                                        if (secureUrl.equalsIgnoreCase("false") || secureUrl.length() == 0) {
                                                            Toast.makeText(ActivitySingleAdvertise.this, "برگه پرداخت امن تنظیم نشده است", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Intent intent = new Intent(ActivitySingleAdvertise.this, ActivityWebview.class);
                                                            intent.putExtra("url", secureUrl + "?adId=" + advertiseId + "&&userId=" + settings.getUid());
                                                            startActivity(intent);
                                                        }
                                                    } else {
                                                        Intent intent = new Intent(ActivitySingleAdvertise.this, LoginActivity.class);
                                                        intent.putExtra("from_ad", "yes");
                                                        startActivity(intent);
                                                    }
                                                }
                                            });
                                        }
                                    } else secureCard.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                secureCard.setVisibility(View.GONE);
                            }
                            try {
                                // The banner image and link come from settings, not from the post.
                                // A non-empty image is loaded by Glide at screen width by a third
                                // of it, for example 1080 × 360. Only links longer than 7
                                // characters get a click handler, and any read error hides the
                                // box.
                                JSONObject jsonObject = settings.getSingleAdv();
                                String bannerImg = jsonObject.get("img").toString();
                                String bannerLink = jsonObject.get("link").toString();
                                if (bannerImg.length() > 0) {
                                    advertiseBoxLayout.setVisibility(View.VISIBLE);
                                    double widthScreen = getResources().getDisplayMetrics().widthPixels;
                                    RequestBuilder<Drawable> reqBuilder = Glide.with(ActivitySingleAdvertise.this).load(bannerImg);
                                    reqBuilder.apply(new RequestOptions().override((int) widthScreen, (int) (widthScreen / 3.0)));
                                    reqBuilder.into(advertiseImage);
                                    if (bannerLink.length() > 7)
                                        advertiseImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                // Links that do not start with "http" are limited to
                                                // the com.sytelor.app.android package, so only that app
                                                // can resolve them.
                                                if (!bannerLink.startsWith("http"))
                                                    intent.setPackage("com.sytelor.app.android");
                                                intent.setData(Uri.parse(bannerLink));
                                                startActivity(intent);
                                            }
                                        });
                                } else {
                                    advertiseBoxLayout.setVisibility(View.GONE);
                                }
                            } catch (Exception r) {
                                advertiseBoxLayout.setVisibility(View.GONE);
                            }

                            // Runs only under the same condition in which getParams sent
                            // userForPlan, and only when the response carries userData. A false
                            // status, an ended time, or a plan whose visit_contact_status isn't
                            // "yes" each replace the contact card's listener with the restriction
                            // dialog. This block has no try of its own, so a missing key reaches
                            // the outer catch and offers to reload the whole post.
                            if (settings.getPlanEnable().equalsIgnoreCase("on") && !settings.getPlanVisitEnable().equalsIgnoreCase("on") && !responseObject.isNull("userData")) {
                                JSONObject userData = responseObject.getJSONObject("userData");
                                if (userData.get("status").toString().equalsIgnoreCase("true")) {
                                    if (!userData.get("time").toString().equalsIgnoreCase("finish")) {
                                        String userPlan = userData.get("user_plan").toString();
                                        // user_plan is a JSON document stored as a string inside
                                        // userData, so it is parsed a second time.
                                        JSONObject userPlanObject = new JSONObject(userPlan);
                                        if (!userPlanObject.get("visit_contact_status").toString().equalsIgnoreCase("yes")) {
                                            showPlanRestrictionDialog(ActivitySingleAdvertise.this.getString(R.string.plan_cant_visit_contact));
                                        }
                                    } else {
                                        showPlanRestrictionDialog(ActivitySingleAdvertise.this.getString(R.string.plan_time_ended));
                                    }
                                } else {
                                    showPlanRestrictionDialog(ActivitySingleAdvertise.this.getString(R.string.failed_getting_user_data));
                                }
                            }
                            //show owner and user card
                            if (settings.getHasProfile().equalsIgnoreCase("no") || settings.getProfileShow().equalsIgnoreCase("no")) {

                                findViewById(R.id.card_profile).setVisibility(View.GONE);
                            } else {
                                final JSONObject profile;
                                try {
                                    profile = advertiseObject.getJSONObject("profile");
                                    JSONObject profileSettings = profile.getJSONObject("settings");
                                    View profileCard = findViewById(R.id.card_profile);
                                    profileCard.setVisibility(View.VISIBLE);
                                    CircleImageView imageView = findViewById(R.id.profile_avatar);
                                    String visibleAvatar = profileSettings.get("charsoogh_profile_avatar").toString();
                                    if (visibleAvatar.equalsIgnoreCase("no")) {
                                        imageView.setVisibility(View.GONE);
                                    } else {
                                        String avatar = profile.get("avatar").toString();
                                        if (avatar.length() > 0) {
                                            Glide.with(ActivitySingleAdvertise.this)
                                                    .load(profile.get("avatar").toString())
                                                    .into(imageView);
                                        }
                                    }
                                    TextView profileDisplayName_tv = findViewById(R.id.advertiser_name);
                                    String profileDisplayName = profile.get("display_name").toString();
                                    // An all-digit display name of exactly 11 characters keeps the
                                    // first 4 and last 3 digits with XXXX in between, so
                                    // "01234567890" becomes "0123XXXX890". Other names are shown
                                    // as given.
                                    if (NumberUtils.isDigits(profileDisplayName)) {
                                        if (profileDisplayName.length() == 11)
                                            profileDisplayName = profileDisplayName.substring(0, 4) + "XXXX" + profileDisplayName.substring(8);
                                        profileDisplayName_tv.setText(profileDisplayName);
                                    } else {
                                        profileDisplayName_tv.setText(profileDisplayName);
                                    }
                                    profileCard.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent intent = new Intent(ActivitySingleAdvertise.this, UserProfileActivity.class);
                                                intent.putExtra("id", profile.get("id").toString());
                                                startActivity(intent);
                                            } catch (Exception ex) {

                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    // This is the last step of the handler, so returning here
                                    // skips only the owner-plan check below.
                                    return;
                                }
                                try {
                                    // When plans are on and the profile-plan setting isn't "on",
                                    // the card stays only if owner_plan has status "true", a time
                                    // other than "finish" and plan_profile_status "yes". Every
                                    // failing case, including a missing owner_plan, throws so that
                                    // the shared catch hides the card.
                                    if (settings.getPlanEnable().equalsIgnoreCase("on") && !settings.getPlanProfileEnable().equalsIgnoreCase("on")) {
                                        JSONObject ownerPlan = profile.getJSONObject("owner_plan");
                                        if (ownerPlan.get("status").toString().equalsIgnoreCase("true")) {
                                            String time = ownerPlan.get("time").toString();
                                            String ownerUserPlanJson = ownerPlan.get("user_plan").toString();
                                            JSONObject ownerUserPlan = new JSONObject(ownerUserPlanJson);
                                            String profileStatus = ownerUserPlan.get("plan_profile_status").toString();
                                            if (time.equalsIgnoreCase("finish") || !profileStatus.equalsIgnoreCase("yes")) {
                                                throw new Exception();
                                            }
                                        } else throw new Exception();
                                    }

                                } catch (Exception e) {
                                    try {
                                        findViewById(R.id.card_profile).setVisibility(View.GONE);
                                    } catch (Exception ee) {
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception outside the per-section tries, such as unparsable JSON
                            // or a missing postData, ends up here and offers a full reload.
                            showErrorWithRetry(new Runnable() {
                                @Override
                                public void run() {
                                    loadPost();
                                }
                            });
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Network and HTTP errors offer the same full reload as a parsing failure.
                        showErrorWithRetry(new Runnable() {
                            @Override
                            public void run() {
                                loadPost();
                            }
                        });
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Body of the getSinglePost request. Deep links send city "-1" instead of the
                // saved city. userForPlan carries the user id only when plans are on, the user is
                // logged in and plan visit isn't "on", the same test used when userData is read.
                Map<String, String> map = new HashMap<>();
                map.put("action", "getSinglePost");
                if (fromDeepLink)
                    map.put("city", "-1");
                else
                    map.put("city", settings.getCity());
                if (settings.getPlanEnable().equalsIgnoreCase("on") && settings.isLogged() && !settings.getPlanVisitEnable().equalsIgnoreCase("on"))
                    map.put("userForPlan", settings.getUid());
                map.put("postId", postId);

                return map;
            }
        };

        // Volley's response cache is bypassed, so each load and retry goes to the server.
        postRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Scans the saved favorites in order, comparing each entry's string form with id and ignoring
     * case; an empty list returns false. A JSONException from settings propagates, and each caller
     * catches it.
     */
    private boolean isBookmarked(String id) throws JSONException {
        JSONArray ids = settings.getFavorites();
        for (int i = 0; i < ids.length(); ++i) {
            if (ids.get(i).toString().equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    /**
     * Accepts the report only when the typed text is longer than 5 characters, spaces included:
     * "spam!" (5) is refused and "spam!!" (6) is sent. On acceptance the dialog closes before
     * reportPost shows the loading view.
     */
    private void showReportEditDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.send_report_edit);
        EditText reportEdit = dialog.findViewById(R.id.reportEdit);

        dialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reportEdit.getText().toString().length() > 5) {
                    dialog.dismiss();
                    reportPost(reportEdit.getText().toString());
                } else {
                    Toast.makeText(ActivitySingleAdvertise.this, getString(R.string.entered_text_is_too_short), Toast.LENGTH_SHORT).show();
                }

            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Only request code 12 from the fullscreen button is handled. The returned "seek" and
     * "isPlaying" extras are applied to playingPlayer; a missing extra reads as 0 and false, so
     * the player would restart paused. Nothing happens if the result carries no extras or no
     * player was recorded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            if (data != null) {
                Bundle b = data.getExtras();
                if (b != null) {
                    try {
                        if (playingPlayer !=null){
                            long sec = b.getLong("seek");
                            playingPlayer.seekTo(sec);
                            boolean isPlaying = b.getBoolean("isPlaying");
                            playingPlayer.setPlayWhenReady(isPlaying);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Sends the report text and postId as an uncached reportPost POST. The success and error
     * listeners are separate classes that hold this activity and msg, so each of their retry
     * actions calls reportPost again with the identical message. A "true" status finishes this
     * activity.
     */
    public void reportPost(final String msg) {
        showLoading();
        StringRequest reportRequest = new StringRequest(Request.Method.POST,
                General.getInstance().buildUrl(),
                new ReportSuccessListener(this, msg),
                new ReportErrorListener(this, msg)) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> map = new HashMap<String, String>();
                map.put("action", "reportPost");
                map.put("msg", msg);
                map.put("postId", postId);
                return map;
            }
        };

        reportRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(reportRequest);
    }
}
