/*
 * Shows ads from a JSON array as rows and opens the ad screen on a tap. The adapter keeps the
 * caller's array and appends later pages into that same array with addItems, announcing only the
 * new range. onBindViewHolder sets the featured badge and hands every other field to the static
 * bindRow. Other adapters with the same row layout call bindRow too, so the price, image and click
 * rules stay in one place.
 */
package app.core.ui.list.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.ActivitySingleAdvertise;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad list of the archive screens, one row per ad item {ID, title, image, price, date, featured}.
 * Later pages are appended with addItems. A click opens the ad. AdsAdapter adds an upgrade button.
 */
public class PostAdapter extends RecyclerView.Adapter<PostAdapter.ViewHolder> {

    protected Context context;
    /**
     * The caller's array is kept by reference and grown by put in addItems, so the caller sees the
     * appended pages as well.
     */
    protected JSONArray posts;

    public PostAdapter(Context context, JSONArray posts) {
        this.context = context;
        this.posts = posts;
    }

    public int getDataSize() {
        return posts.length();
    }

    /**
     * A non-object entry makes getJSONObject throw JSONException to the caller.
     */
    public void addItems(JSONArray newPosts) throws JSONException {
        int start = posts.length();
        for (int i = 0; i < newPosts.length(); i++)
            posts.put(newPosts.getJSONObject(i));
        notifyItemRangeInserted(start, newPosts.length());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_post, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final JSONObject post = posts.optJSONObject(position);
        // Only the text true, in any case, shows the badge; every other value hides it, which also
        // resets a recycled row.
        holder.featured.setVisibility(post.optString("featured").equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
        bindRow(context, holder, post.optString("ID"), post.optString("title"), post.optString("date"),
                post.optString("price"), post.optString("image"));
    }

    /**
     * Fills a row_post row, which ItemAdapter's home rows share; a click opens the ad with this id.
     */
    public static void bindRow(final Context context, ViewHolder holder, final String id, String title, String date,
                               String price, String image) {
        holder.title.setText(title);
        holder.date.setText(date);
        AppPreferences settings = AppPreferences.getInstance(context);
        // An empty or 0 price shows the stored zero-price text instead of a number and currency.
        if (price.equals("") || price.equals("0")) {
            holder.price.setText(settings.getZeroPrice());
        } else {
            try {
                // Whole numbers get grouping separators from the default locale, so 1500000
                // becomes 1,500,000 in an English locale; text that is not a long, such as 12.5,
                // makes parseLong throw and is shown unchanged.
                price = String.format("%,d", BigInteger.valueOf(Long.parseLong(price)));
            } catch (Exception e) {
            }
            holder.price.setText(price + " " + settings.getCurrency());
        }
        // Clearing the pending Glide load and the drawable keeps a recycled row from showing
        // another ad's picture.
        if (image.equals("") || image.equalsIgnoreCase("false")) {
            Glide.with(context).clear(holder.image);
            holder.image.setImageDrawable(null);
        } else {
            Glide.with(context).load(image).into(holder.image);
        }
        // id is captured on each bind, so the tap opens the ad the row shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivitySingleAdvertise.class);
                intent.putExtra("postId", id);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return posts.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, price, date;
        ImageView image, featured;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            price = itemView.findViewById(R.id.row_price);
            date = itemView.findViewById(R.id.row_date);
            image = itemView.findViewById(R.id.row_image);
            featured = itemView.findViewById(R.id.row_featured);
        }
    }
}
