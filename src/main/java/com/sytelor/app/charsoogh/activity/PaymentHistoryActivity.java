/*
 * Shows the user's payment history, merging records kept on the device by HistoryStore with
 * records the server returns for action paymentHistory. Each successful response clears the list,
 * then adds the local records first and the server records after them. It then binds a new adapter
 * over the combined list. A load starts in onCreate and again in onRestart. Any parse or network
 * failure shows a retry view that repeats the whole load.
 */
package com.sytelor.app.charsoogh.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.HistoryStore;

import app.market.ui.list.adapter.PaymentAdapter;
import app.market.ui.list.model.PaymentItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryActivity extends ToolbarActivity {

    RecyclerView historyList;
    List<PaymentItem> payments = new ArrayList<>();

    /**
     * Local records carry a fixed "completed" status, no notes, and a true flag, while server
     * records pass false. A record missing title, value, date or cause throws, and the caller
     * turns that into the retry view.
     */
    private void loadLocalPayments() throws JSONException {

        HistoryStore store = new HistoryStore(PaymentHistoryActivity.this);
        JSONArray json = store.getItems();

        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.getJSONObject(i);

            payments.add(new PaymentItem(
                    obj.get("title").toString(),
                    obj.get("value").toString(),
                    obj.get("date").toString(),
                    obj.get("cause").toString(),
                    "completed",
                    null,
                    true
            ));
        }
    }

    /**
     * Each server record needs title, value, date, cause, order_status and a notes array. If one
     * is missing, parsing stops and the adapter is never bound, so the list is not updated.
     */
    private void parsePayments(JSONArray json) throws JSONException {

        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.getJSONObject(i);

            payments.add(new PaymentItem(
                    obj.get("title").toString(),
                    obj.get("value").toString(),
                    obj.get("date").toString(),
                    obj.get("cause").toString(),
                    obj.get("order_status").toString(),
                    obj.getJSONArray("notes"),
                    false
            ));

        }


        // The adapter is bound only after both local and server records have been added.
        showAdapter();
    }

    private void showAdapter() {
        PaymentAdapter adapter = new PaymentAdapter(PaymentHistoryActivity.this, payments);
        historyList.setLayoutManager(new LinearLayoutManager(PaymentHistoryActivity.this, RecyclerView.VERTICAL, false));
        historyList.setAdapter(adapter);
    }


    public void loadPayments() {

        showLoading();

        StringRequest request = new StringRequest(Request.Method.POST, General.getInstance().buildUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideStatusViews();
                try {

                    // Without the clear, each onRestart reload would append a second copy of every
                    // record.
                    payments.clear();
                    loadLocalPayments();
                    JSONArray json = new JSONArray(response);
                    parsePayments(json);

                } catch (Exception e) {
                    showErrorWithRetry(new Runnable() {
                        @Override
                        public void run() {
                            loadPayments();
                        }
                    });
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorWithRetry(new Runnable() {
                    @Override
                    public void run() {
                        loadPayments();
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "paymentHistory");
                // Only the user id identifies whose payments are returned; there is no page
                // parameter, so one response carries the whole server history.
                params.put("userId", settings.getUid());
                return params;
            }
        };
        request.setShouldCache(false);
        // With a retry count of -1, Volley makes no retries of its own; the error listener offers
        // a manual retry instead.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        General.getInstance().addToRequestQueue(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.archive_page);

        historyList = findViewById(R.id.recycler_archive);
        historyList.setLayoutManager(new LinearLayoutManager(PaymentHistoryActivity.this, RecyclerView.VERTICAL, false));

        setupToolbar(this, getString(R.string.payment_historyy), getString(R.string.paymentss_));

        hideSearchIcon();
        loadPayments();
        try {
            setupFooterBack();
        } catch (Exception ignore) {
        }
    }

    /**
     * onRestart runs when the activity comes back after being stopped, so returning here refreshes
     * the list. onCreate already covers the first display.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadPayments();
    }
}
