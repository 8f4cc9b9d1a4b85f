/*
 * Reuses the search screen's loading and paging but asks the server for the ads of one user.
 */
package com.sytelor.app.charsoogh.activity;

import android.os.Bundle;

import com.sytelor.app.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Ads of the user in the "id" extra, in every city, loaded 50 per page, in the search list's screen.
 */
public class UserProfileActivity extends SearchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which starts the first page load.
        pageSize = 50;
        super.onCreate(savedInstanceState);
    }

    @Override
    String listTitle() {
        return getString(R.string.frag_user_ads_title);
    }

    @Override
    Map<String, String> listParams(int page) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "getUserAds");
        params.put("page", page + "");
        params.put("city", "-1");
        // The "id" extra is required, since getExtras is used directly.
        params.put("userId", getIntent().getExtras().getString("id"));
        return params;
    }
}
