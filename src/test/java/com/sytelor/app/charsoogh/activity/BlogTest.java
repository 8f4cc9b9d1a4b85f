/*
 * Robolectric tests drive the blog screens against a local stub backend: the blog tab in
 * MainActivity, the ActivityBlog list with its category chips and paging, ActivitySingleBlog and
 * CommentsActivity. Each test starts a backend, builds an activity, waits with waitFor until the
 * asynchronous load shows, and then checks both the views and the parameters the backend recorded
 * for the last request of an action such as getBlogPosts or BlogSingle. Navigation is checked
 * through the intent an activity started, and where the next screen matters, that screen is built
 * from the same intent. Tests that cut the network stop the backend and start a new one before the
 * request that should succeed.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.backendFrom;
import static com.sytelor.app.charsoogh.TestSupport.clickRow;
import static com.sytelor.app.charsoogh.TestSupport.lastRequest;
import static com.sytelor.app.charsoogh.TestSupport.layOut;
import static com.sytelor.app.charsoogh.TestSupport.seed;
import static com.sytelor.app.charsoogh.TestSupport.started;
import static com.sytelor.app.charsoogh.TestSupport.texts;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static com.sytelor.app.charsoogh.TestSupport.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.General;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class BlogTest {

    @Test
    public void blogTabAndBlogScreenListPageNarrowAndOpenAPost() {
        Backend backend = backend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.third_button_ll).performClick();
        // Idling the main looper runs the fragment transaction queued by the click, so the
        // fragment list read next already holds the blog tab.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> tabs = main.getSupportFragmentManager().getFragments();
        // The blog tab is taken to be the fragment added last by the click.
        View tab = tabs.get(tabs.size() - 1).getView();
        RecyclerView chips = tab.findViewById(R.id.list_category_recycler);
        waitFor("blog tab", () -> chips.getAdapter() != null);
        // The chip labels come first in the tab's text, followed by the post titles.
        assertTrue(texts(tab).startsWith("News\nGuides\nTips\nNew categories added\n"));

        // Row 1 is the Guides chip, and tapping it opens ActivityBlog, which MainActivityTest.open
        // hands back.
        clickRow(chips, 1);
        ActivityBlog blog = MainActivityTest.open(ActivityBlog.class);
        RecyclerView list = blog.findViewById(R.id.recyclerBlog);
        waitFor("Guides", () -> blog.blogAdapter != null);
        // In the seed, Guides has catId 52, and a freshly opened category always asks for page 1.
        assertEquals("52", lastRequest(backend, "getBlogPosts").get("catId"));
        assertEquals("1", lastRequest(backend, "getBlogPosts").get("page"));
        assertEquals("Guides", ((TextView) blog.findViewById(R.id.title_tv)).getText().toString());
        // The subtitle is the latest-posts string, a space, then the category name.
        assertEquals(blog.getString(R.string.latest_posts_blog_title) + " Guides",
                ((TextView) blog.findViewById(R.id.subtitle_tv)).getText().toString());
        assertEquals(4, blog.blogAdapter.getItemCount());
        assertTrue(texts(list).startsWith("How to post an ad\n"));
        // "New categories added" belongs to another category, so it must be absent once the list
        // is narrowed to Guides.
        assertFalse(texts(list).contains("New categories added"));

        // A chip tapped inside the blog screen reloads the same list in place rather than starting
        // a new activity. Row 2 is Tips, which has five posts.
        clickRow(blog.findViewById(R.id.recyclerCat), 2);
        waitFor("Tips", () -> blog.blogAdapter.getItemCount() == 5);
        assertEquals("53", lastRequest(backend, "getBlogPosts").get("catId"));
        assertEquals("Tips", ((TextView) blog.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(texts(list).startsWith("Take better photos\nUse daylight and a clean background.\n"));

        // Tapping the first Tips row passes its post id and title as extras, so the single-post
        // screen can show the title before its own request returns.
        clickRow(list, 0);
        Intent post = started(ActivitySingleBlog.class);
        assertEquals("5003", post.getStringExtra("postId"));
        assertEquals("Take better photos", post.getStringExtra("title"));
    }

    @Test
    public void aFailedFirstPageOffersARetryAndAFailedNextPageIsAskedForAgainOnTheNextScroll() {
        // The backend is stopped before the activity exists, so the first getBlogPosts fails. The
        // finished counter counts every request the shared Volley queue completes, whether it
        // succeeds or fails.
        backend().stop();
        int[] finished = {0};
        General.getInstance().getRequestQueue().addRequestFinishedListener(request -> finished[0]++);
        ActivityBlog blog = Robolectric.buildActivity(ActivityBlog.class).setup().get();
        RecyclerView list = blog.findViewById(R.id.recyclerBlog);
        waitFor("page 1 fails", () -> finished[0] == 1);
        // After a failed first page the loading view must be hidden, so that the retry button can
        // be reached.
        assertEquals(View.GONE, blog.findViewById(R.id.loading_ll).getVisibility());
        Backend backend = backend();
        // A new backend is started before the retry is clicked, so the retried page 1 succeeds.
        blog.findViewById(R.id.retry).performClick();
        waitFor("page 1", () -> blog.blogAdapter != null);
        // Stopping the backend again and laying out the list reaches its end and fires page 2,
        // which fails. That makes three finished requests: the failed page 1, the retried page 1
        // and the failed page 2.
        backend.stop();
        layOut(list);
        waitFor("page 2 fails", () -> finished[0] == 3);
        backend = backend();

        // A fixed 1080x400 viewport with a very large scroll reaches the end of the list once
        // more. The failed page 2 must be requested again rather than counted as done, which
        // brings the 10 rows of page 1 to 13.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        list.scrollBy(0, 100000);
        waitFor("page 2 again", () -> blog.blogAdapter.getItemCount() == 13);
        assertEquals("2", lastRequest(backend, "getBlogPosts").get("page"));
    }

    @Test
    public void aNextPageOfTheCategoryLeftBehindIsDropped() throws Exception {
        JSONObject seed = seed();
        JSONArray posts = seed.getJSONArray("blog");
        // Every seeded post is moved into category 52, so both the unfiltered list and Guides have
        // a second page.
        for (int i = 0; i < posts.length(); i++) posts.getJSONObject(i).put("cat", "52");
        Backend backend = backendFrom(seed);
        ActivityBlog blog = Robolectric.buildActivity(ActivityBlog.class).setup().get();
        RecyclerView list = blog.findViewById(R.id.recyclerBlog);
        waitFor("page 1", () -> blog.blogAdapter != null);
        // Laying out the unfiltered list fires its page 2 just before the switch to Guides. The
        // count of 10 shows that the page arriving late for the old category was not appended to
        // the Guides list.
        layOut(list);
        blog.showCategory("52", "Guides");
        waitForRequest(backend, "getBlogPosts");
        assertEquals(10, blog.blogAdapter.getItemCount());
        layOut(list);
        // Only a layout after the switch asks for Guides page 2, which adds 3 rows to the 10.
        waitFor("Guides page 2", () -> blog.blogAdapter.getItemCount() == 13);
        assertEquals("52 2", lastRequest(backend, "getBlogPosts").get("catId") + " " + lastRequest(backend, "getBlogPosts").get("page"));
    }

    @Test
    public void postShowsBodyImagesVisitsVideoShareAndOpensItsComments() {
        Backend backend = backend();
        // The post is opened by id and title, as a tap in the list opens it.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivitySingleBlog.class)
                .putExtra("postId", "5001").putExtra("title", "New categories added");
        ActivitySingleBlog post = Robolectric.buildActivity(ActivitySingleBlog.class, open).setup().get();
        TextView body = post.findViewById(R.id.blog_desc);
        waitFor("post", () -> body.length() > 0);
        assertEquals("5001", lastRequest(backend, "BlogSingle").get("postId"));
        assertEquals("New categories added", ((TextView) post.findViewById(R.id.blog_title)).getText().toString());
        assertTrue(body.getText().toString().startsWith("We added Tutoring and Repair."));
        // The visit line is the count, a space, then the visits string.
        assertEquals("41 " + post.getString(R.string.visits_), ((TextView) post.findViewById(R.id.visit_tv)).getText().toString());

        // The body is spanned HTML, and its one inline picture arrives as a single ImageSpan whose
        // drawable is awaited separately from the header image.
        ImageSpan[] images = ((Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class);
        assertEquals(1, images.length);
        waitFor("body image", () -> images[0].getDrawable().getLevel() == 1);
        ImageView header = post.findViewById(R.id.blog_image);
        waitFor("header image", () -> header.getDrawable() != null);

        ViewGroup videos = post.findViewById(R.id.audioVideoLL);
        // The post's one video gives one child of audioVideoLL, and that child's PlayerView must
        // be bound to the first entry of post.players.
        assertEquals(1, videos.getChildCount());
        assertEquals(View.VISIBLE, post.findViewById(R.id.video_player_card).getVisibility());
        PlayerView player = (PlayerView) ((ViewGroup) videos.findViewById(R.id.videoPlayerContainerLL)).getChildAt(0);
        assertEquals(post.players.get(0), player.getPlayer());

        post.findViewById(R.id.share_LL).performClick();
        // Share starts a chooser, and the send intent sits inside it as EXTRA_INTENT. Its text is
        // the title, " \n ", the body, and at the end the post's address on the stub server.
        Intent send = shadowOf(post).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("New categories added \n We added Tutoring and Repair."));
        assertTrue(text, text.endsWith("http://localhost:8765/blog/new-categories-added"));

        post.findViewById(R.id.comment_card).performClick();
        Intent toComments = shadowOf(post).getNextStartedActivity();
        assertEquals("5001", toComments.getStringExtra("postId"));
        // The comments screen is built from the very intent the post started. With no comments its
        // heading shows the no-comments string, and the request sends isWoo as false.
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, toComments).setup().get();
        TextView heading = comments.findViewById(R.id.no_comment_yet_tv);
        waitFor("comments", () -> heading.length() > 0);
        assertEquals(comments.getString(R.string.no_comments_yett), heading.getText().toString());
        assertEquals("false", lastRequest(backend, "getComment").get("isWoo"));
    }

    @Test
    public void aPostOpenedBySlugOpensItsCommentsWithItsIdAndTitle() {
        Backend backend = backend();
        // With only a slug, the id and title come from the BlogSingle reply. The comments intent
        // must carry those fetched values, 5002 and the title, not missing extras.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivitySingleBlog.class).putExtra("slug", "how-to-post-an-ad");
        ActivitySingleBlog post = Robolectric.buildActivity(ActivitySingleBlog.class, open).setup().get();
        waitForRequest(backend, "BlogSingle");
        post.findViewById(R.id.comment_card).performClick();
        Intent toComments = shadowOf(post).getNextStartedActivity();
        assertEquals("5002 How to post an ad", toComments.getStringExtra("postId") + " " + toComments.getStringExtra("title"));
    }
}
