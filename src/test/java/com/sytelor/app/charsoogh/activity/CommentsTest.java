/*
 * Drives CommentsActivity for one ad from start to finish. It opens the screen with the same
 * extras for both visits, then checks the getComment request, the overall rating and the rendered
 * rows. It then takes the add button through the logged-out branch and both dialog checks before a
 * rated comment is sent. Last, it reopens the screen and finds the new comment on top. The Backend
 * returned at the start keeps its state for the whole test, which is why the second open sees what
 * the first one sent. The open helper waits for the list adapter, and stars lays the list out
 * before reading a row.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.latestDialog;
import static com.sytelor.app.charsoogh.TestSupport.lastRequest;
import static com.sytelor.app.charsoogh.TestSupport.layOut;
import static com.sytelor.app.charsoogh.TestSupport.started;
import static com.sytelor.app.charsoogh.TestSupport.texts;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static com.sytelor.app.charsoogh.TestSupport.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Test
    public void adCommentsListWithStarsAndANewRatedCommentIsSentAndListedNextTime() {
        // The Backend whose recorded requests the later assertions read and that answers both
        // opens of the screen.
        Backend backend = backend();
        // The extras ActivitySingleAdvertise passes for ad 1001 from its getSinglePost reply.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("title", "Peugeot 206, 2015").putExtra("postId", "1001").putExtra("isWoo", true)
                .putExtra("average", "4.5").putExtra("rating_count", "2").putExtra("rating_is_open", "yes");
        CommentsActivity screen = open(open);
        // The boolean extra isWoo arrives in the request as the string "true", next to the postId
        // extra.
        Map<String, String> asked = lastRequest(backend, "getComment");
        assertEquals("1001", asked.get("postId"));
        assertEquals("true", asked.get("isWoo"));
        // The overall bar shows the "average" extra, 4.5, with zero tolerance, so rounding to 4 or
        // 5 would fail.
        assertEquals(4.5f, ((RatingBar) screen.findViewById(R.id.rating_overall)).getRating(), 0);
        RecyclerView list = screen.findViewById(R.id.latest_comments_recycler);
        // Exactly two rows of three text lines each, where only the third line of each row, the
        // comment body, is pinned; any other row count fails the match.
        assertTrue(texts(list).matches("(?s)[^\\n]+\\n[^\\n]+\\nGreat car\\.\\n[^\\n]+\\n[^\\n]+\\nIs the price negotiable\\?\\n"));
        // Row order follows the text above: the first comment carries 5 stars, the second 4.
        assertEquals(5f, stars(list, 0), 0);
        assertEquals(4f, stars(list, 1), 0);

        // No login is stored yet, so the button only shows the notice and starts LoginActivity
        // instead of opening the dialog.
        screen.findViewById(R.id.fab).performClick();
        assertEquals(screen.getString(R.string.insert_comment_notice), ShadowToast.getTextOfLatestToast());
        started(LoginActivity.class);

        // With a uid and number saved, the next click opens the dialog, and these two values come
        // back as userId and userNumber in insertComment.
        AppPreferences settings = AppPreferences.getInstance(screen);
        settings.saveLogin("1");
        settings.setUserNumber("09120000001");
        screen.findViewById(R.id.fab).performClick();
        Dialog dialog = latestDialog();
        EditText text = dialog.findViewById(R.id.etext_dialog);
        text.setText("abc");
        dialog.findViewById(R.id.card_submit).performClick();
        // A three-letter comment is refused for length before the rating is checked.
        assertEquals(screen.getString(R.string.comment_length_is_short), ShadowToast.getTextOfLatestToast());
        text.setText("Still for sale?");
        dialog.findViewById(R.id.card_submit).performClick();
        // With long enough text but no rating, the dialog stays open and nothing is sent.
        assertEquals(screen.getString(R.string.please_submit_your_rate), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(3);
        dialog.findViewById(R.id.card_submit).performClick();

        // Rating 3 completes the input, so the submit sends insertComment; the rating arrives as
        // "3", not "3.0".
        Map<String, String> sent = waitForRequest(backend, "insertComment");
        assertEquals("1001 1 09120000001 Still for sale? 3", sent.get("postId") + " " + sent.get("userId") + " "
                + sent.get("userNumber") + " " + sent.get("comment") + " " + sent.get("rating"));
        // The screen closes on the reply, and the success notice is the latest toast after that.
        waitFor("screen closes", screen::isFinishing);
        assertEquals(screen.getString(R.string.submit_comment_notice), ShadowToast.getTextOfLatestToast());

        // A fresh activity with the same intent fetches comments again; the new comment is listed
        // first under the name "Ali A." with its 3 stars.
        RecyclerView again = open(open).findViewById(R.id.latest_comments_recycler);
        assertTrue(texts(again).startsWith("Ali A.\n"));
        assertTrue(texts(again).contains("\nStill for sale?\n"));
        assertEquals(3f, stars(again, 0), 0);
    }

    /**
     * setup() runs the activity through create, start and resume; the test counts the comments as
     * loaded once the list has an adapter.
     */
    private static CommentsActivity open(Intent intent) {
        CommentsActivity screen = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.latest_comments_recycler);
        waitFor("comments", () -> list.getAdapter() != null);
        return screen;
    }

    /**
     * layOut comes first so findViewHolderForAdapterPosition finds a bound holder for the row; the
     * visibility check keeps a hidden bar with a default rating from passing.
     */
    private static float stars(RecyclerView list, int row) {
        layOut(list);
        RatingBar stars = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.comment_rating);
        assertEquals(View.VISIBLE, stars.getVisibility());
        return stars.getRating();
    }
}
