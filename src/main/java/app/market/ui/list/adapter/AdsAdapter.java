package app.market.ui.list.adapter;

import android.app.Activity;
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
import com.sytelor.app.charsoogh.activity.UpgradeActivity;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's own ads, one row per ad item {ID, title, image, price, date, featured}. A click opens
 * the ad; the upgrade button opens the upgrade screen for a result, and an OK result makes the
 * list screen reload.
 */
public class AdsAdapter extends RecyclerView.Adapter<AdsAdapter.ViewHolder> {

    Context context;
    JSONArray ads;

    public AdsAdapter(Context context, JSONArray ads) {
        this.context = context;
        this.ads = ads;
    }

    public void addAds(JSONArray newAds) {
        int start = ads.length();
        for (int i = 0; i < newAds.length(); i++)
            ads.put(newAds.opt(i));
        notifyItemRangeInserted(start, newAds.length());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_post, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final JSONObject ad = ads.optJSONObject(position);
        holder.title.setText(ad.optString("title"));
        holder.date.setText(ad.optString("date"));
        holder.featured.setVisibility(ad.optString("featured").equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
        AppPreferences settings = AppPreferences.getInstance(context);
        String price = ad.optString("price");
        if (price.equals("") || price.equals("0")) {
            holder.price.setText(settings.getZeroPrice());
        } else {
            try {
                price = String.format("%,d", BigInteger.valueOf(Long.parseLong(price)));
            } catch (Exception e) {
            }
            holder.price.setText(price + " " + settings.getCurrency());
        }
        String image = ad.optString("image");
        if (image.equals("") || image.equalsIgnoreCase("false")) {
            Glide.with(context).clear(holder.image);
            holder.image.setImageDrawable(null);
        } else {
            Glide.with(context).load(image).into(holder.image);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivitySingleAdvertise.class);
                intent.putExtra("postId", ad.optString("ID"));
                context.startActivity(intent);
            }
        });
        holder.upgrade.setVisibility(View.VISIBLE);
        holder.upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UpgradeActivity.class);
                intent.putExtra("postId", ad.optString("ID"));
                // MyAdsActivity reloads on any RESULT_OK, whatever the request code.
                ((Activity) context).startActivityForResult(intent, 23);
            }
        });
    }

    @Override
    public int getItemCount() {
        return ads.length();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, price, date, upgrade;
        ImageView image, featured;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            price = itemView.findViewById(R.id.row_price);
            date = itemView.findViewById(R.id.row_date);
            image = itemView.findViewById(R.id.row_image);
            featured = itemView.findViewById(R.id.row_featured);
            upgrade = itemView.findViewById(R.id.row_upgrade);
        }
    }
}
