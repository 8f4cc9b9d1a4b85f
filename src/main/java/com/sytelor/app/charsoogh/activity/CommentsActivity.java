/*
 * Shows a post's comments from the server and lets a logged-in user add one. onCreate reads the
 * intent extras and sets up the overall rating row, then calls loadComments only when extras are
 * present. loadComments POSTs a getComment request, fills the recycler and only then wires the
 * fab, so the fab does nothing until a load succeeds. The fab's dialog passes text and rating to
 * submitComment, whose listener classes either finish this activity or offer a retry that calls
 * submitComment again with the same values.
 */
package com.sytelor.app.charsoogh.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.General;

import com.sytelor.app.charsoogh.adapter.CommentsAdapter;
import com.sytelor.app.charsoogh.model.Comment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsActivity extends ToolbarActivity {

	LinearLayout ratingLayout;
	RatingBar ratingBar;

	/**
	 * postId and isWoo go into both requests as parameters, while ratingCount and average are only
	 * overwritten from extras when isWoo is true.
	 */
	String postId, ratingCount = "0", average = "", title;
	boolean isWoo;
	TextView noCommentText;
	/**
	 * Taken from the rating_is_open extra; a value of "no" in any letter case hides both the
	 * overall rating row and the dialog's rating input.
	 */
	String ratingOpen;

	RecyclerView commentsRecycler;
	FloatingActionButton fab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_activity);

		ratingLayout = findViewById(R.id.rating_ll);
		ratingBar = findViewById(R.id.rating_overall);
		commentsRecycler = findViewById(R.id.latest_comments_recycler);
		noCommentText = findViewById(R.id.no_comment_yet_tv);
		fab = findViewById(R.id.fab);
		// The stored primary color is prefixed with "#", so it must be bare hex digits that
		// Color.parseColor accepts, such as a six-digit RGB value.
		fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + new AppPreferences(CommentsActivity.this).getPrimaryColor())));
		Bundle extras = getIntent().getExtras();
		// Without extras no toolbar is set up and no comments are loaded.
		if(extras != null) {
			postId = extras.getString("postId").toString();
			title = extras.getString("title").toString();
					isWoo = extras.getBoolean("isWoo");

			setupToolbar(this, getString(R.string.comments), title);
			hideSearchIcon();

			// A null ratingOpen makes equalsIgnoreCase throw, and the catch then hides the row, so
			// only an explicit value other than "no" shows it.
			if (!isWoo) ratingLayout.setVisibility(View.GONE);
			else {
				ratingCount = extras.getString("rating_count").toString();
				average = extras.getString("average").toString();
				try{
					ratingOpen  = extras.getString("rating_is_open");
					if(ratingOpen.equalsIgnoreCase("no")){
						ratingLayout.setVisibility(View.GONE);
					}else{
						ratingLayout.setVisibility(View.VISIBLE);
					}
				}catch(Exception e){
					ratingLayout.setVisibility(View.GONE);
				}
				// The overall rating is shown only when at least one rating exists; average is
				// parsed as a float first ("4.5" gives 4.5), then as an int, and the row is hidden
				// if both fail.
				if (Integer.parseInt(ratingCount) > 0) {

					try{
						ratingBar.setRating(Float.parseFloat(average));
					}catch (Exception e){
						try{
							ratingBar.setRating(Integer.parseInt(average));
						}catch(Exception ex){
							ratingLayout.setVisibility(View.GONE);
						}
					}


				} else ratingLayout.setVisibility(View.GONE);

			}
			loadComments();

		}

	}

	/**
	 * Each call shows the loading view; both response paths call hideStatusViews first, and every
	 * retry calls this same method again.
	 */
	private void loadComments() {
		showLoading();

		StringRequest request = new StringRequest(Request.Method.POST, General.getInstance().buildUrl(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				hideStatusViews();
				try {

					// Expects a JSON array of objects with id, date and text, plus rating when
					// isWoo. A missing key aborts the whole list in the outer catch, which offers a
					// retry, so no adapter or fab listener is set.
					JSONArray jsonArray = new JSONArray(response);
					List<Comment> commentList = new ArrayList<>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject j = jsonArray.getJSONObject(i);
						String id = j.get("id").toString();
						String username = "";
						// username is optional; when the key is missing the comment keeps an empty
						// name.
						try {
							username = j.get("username").toString();
						} catch (Exception e) {
						}
						String date = j.get("date").toString();
						String comment = j.get("text").toString();
						String rating = null;
						// Only Woo posts carry a rating per comment; for others the Comment gets
						// null.
						if (isWoo) rating = j.get("rating").toString();

						Comment c = new Comment(id, username, date, comment, rating);
						commentList.add(c);
					}

					// A new adapter and layout manager are installed on each successful load, so a
					// retry replaces any earlier list.
					CommentsAdapter commentsAdapter = new CommentsAdapter(CommentsActivity.this, commentList);
					commentsRecycler.setAdapter(null);
					commentsRecycler.setLayoutManager(new LinearLayoutManager(CommentsActivity.this, RecyclerView.VERTICAL, false));
					commentsRecycler.setAdapter(commentsAdapter);

					// The header text shows either an empty-list notice or a latest-comments
					// title.
					if (commentList.size() == 0)
						noCommentText.setText(getString(R.string.no_comments_yett));
					else
						noCommentText.setText(getString(R.string.latest_comments));


					// Set on each successful load, replacing any earlier listener.
					fab.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// insert comment
							if (settings.isLogged()) {


								final Dialog dialog = new Dialog(CommentsActivity.this);

								dialog.setContentView(R.layout.dialog_send_comment);
								final LinearLayout rating_ll = dialog.findViewById(R.id.rating_ll);
								final CardView submit_card = dialog.findViewById(R.id.card_submit);
								final EditText commentInput = dialog.findViewById(R.id.etext_dialog);
								final RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
								final CardView cancel_card = dialog.findViewById(R.id.card_cancel);
								final TextView header = dialog.findViewById(R.id.header_comment_tv);

								// Uses the same rule as the overall rating row: hidden for non-Woo
								// posts, for ratingOpen "no", and for a null ratingOpen via the
								// catch.
								if(isWoo == false){
									rating_ll.setVisibility(View.GONE);
								}else{
									try{
										if(ratingOpen.equalsIgnoreCase("no")){
											rating_ll.setVisibility(View.GONE);
										}else{
											rating_ll.setVisibility(View.VISIBLE);
										}
									}catch(Exception e){
										rating_ll.setVisibility(View.GONE);
									}
								}

								// The dialog's header and both buttons take the same stored
								// primary color as the fab.
								header.setBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
								cancel_card.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
								submit_card.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
								cancel_card.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								submit_card.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The text must be longer than 3 characters: "abcd" is
										// accepted and "abc" shows the too-short toast.
										String comment_string = commentInput.getText().toString();
										// check length
										if (comment_string.length() > 3) {

											if (isWoo) {

												// When ratings are closed or unknown a fixed 5 is
												// passed; otherwise the bar's progress is sent as it
												// is, and 0 means nothing was picked, which keeps
												// the dialog open.
												if(ratingOpen == null || ratingOpen.equalsIgnoreCase("no")){
													submitComment(comment_string, 5);
													dialog.dismiss();
												}else{
													int rate = ratingBar.getProgress();
													if(rate == 0){
														Toast.makeText(CommentsActivity.this, getString(R.string.please_submit_your_rate), Toast.LENGTH_SHORT).show();
													}else{
														submitComment(comment_string, rate);
														dialog.dismiss();
													}
												}

											}else{
												// The 5 is not sent for non-Woo posts, because
												// submitComment only adds the rating parameter when
												// isWoo is true.
												submitComment(comment_string, 5);
												dialog.dismiss();
											}
										} else
											Toast.makeText(CommentsActivity.this, getString(R.string.comment_length_is_short), Toast.LENGTH_SHORT).show();
									}
								});

								// A transparent window background leaves only the dialog layout's
								// own background visible.
								dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								dialog.show();

							} else {

								// A user who is not logged in gets a notice and is sent to
								// LoginActivity instead of the dialog.
								Toast.makeText(CommentsActivity.this, getString(R.string.insert_comment_notice), Toast.LENGTH_SHORT).show();
								Intent myIntent = new Intent(CommentsActivity.this, LoginActivity.class);
								startActivity(myIntent);
							}

						}
					});

				} catch (Exception e) {
					// A reply that cannot be parsed, for example one missing id, date or text,
					// shows the retry view, which reloads from the start.
					showErrorWithRetry(new Runnable() {
						@Override
						public void run() {
							loadComments();
						}
					});
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideStatusViews();
				showErrorWithRetry(new Runnable() {
					@Override
					public void run() {
						loadComments();
					}
				});
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				params.put("action", "getComment");
				params.put("postId", postId);
				// isWoo is sent as the text "true" or "false".
				params.put("isWoo", isWoo + "");
				return params;
			}

		};

		// Caching is off so each load asks the server again.
		request.setShouldCache(false);
		// An initial timeout of 0 and a retry count of -1 mean Volley never retries the request
		// itself; the user's retry button is the only retry.
		request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		General.getInstance().addToRequestQueue(request);
	}

	/**
	 * Package-private so that the listener and runnable classes in this package can call it again
	 * with the same comment and rating; success finishes this activity.
	 */
	final void submitComment(final String comment, final int rating) {

		showLoading();

		StringRequest request = new StringRequest(Request.Method.POST, General.getInstance().buildUrl(), new SubmitResponseListener(this, comment, rating), new SubmitErrorListener(this, comment, rating)) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				params.put("action", "insertComment");
				params.put("postId", postId);
				// User id and number come from settings, so this path assumes the login check in
				// the dialog has already passed.
				params.put("userId", settings.getUid());
				params.put("userNumber", settings.getUserNumber());
				params.put("comment", comment);
				// Rating is sent only for Woo posts, so non-Woo submissions carry no rating.
				if (isWoo)
					params.put("rating", rating + "");
				return params;
			}
		};

		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		General.getInstance().addToRequestQueue(request);
	}
}
