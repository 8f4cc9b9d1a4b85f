/*
 * Adds an upgrade button to each of PostAdapter's rows. The parent binds the row first, then this
 * reads the ad at the same position from the parent's posts array and wires the button to it.
 * addAds only forwards to addItems.
 */
package app.market.ui.list.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.UpgradeActivity;

import app.core.ui.list.adapter.PostAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own ads: the rows of PostAdapter, whose click opens the ad, plus an upgrade button
 * that opens the upgrade screen for a result; an OK result makes the list screen reload.
 */
public class AdsAdapter extends PostAdapter {

    public AdsAdapter(Context context, JSONArray ads) {
        super(context, ads);
    }

    /**
     * The same append as PostAdapter.addItems, for later pages of the user's ads.
     */
    public void addAds(JSONArray newAds) throws JSONException {
        addItems(newAds);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // optJSONObject gives null for an index that holds no object. The ad's ID is read only
        // when the button is clicked.
        final JSONObject ad = posts.optJSONObject(position);
        View upgrade = holder.itemView.findViewById(R.id.row_upgrade);
        // The row layout is shared with PostAdapter, so the button is made visible here on every
        // bind.
        upgrade.setVisibility(View.VISIBLE);
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // context must be an Activity, or the cast below fails. The ad's ID goes to
                // UpgradeActivity as the "postId" extra.
                Intent intent = new Intent(context, UpgradeActivity.class);
                intent.putExtra("postId", ad.optString("ID"));
                // MyAdsActivity reloads on any RESULT_OK, whatever the request code.
                ((Activity) context).startActivityForResult(intent, 23);
            }
        });
    }
}
