/*
 * Acts as the first step of posting an ad. It lists categories from the index JSON held in
 * settings, lets the user drill into child categories through CategoryAdapter, and lets the user
 * change the city in a searchable dialog. On start it asks the server whether the user may post.
 * With plans on and the plan-submit setting not "on", it checks the plan (time, submit permission,
 * remaining amount) and then blocking; otherwise it checks blocking only. A failed check shows a
 * non-cancelable dialog that exits or opens PlansActivity. Back navigation compares the adapter's
 * current list with a top-level snapshot to decide whether to leave or step up.
 */
package com.sytelor.app.charsoogh.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.General;

import shop.market.core.ui.adapter.CategoryAdapter;
import app.ui.dialog.list.adapter.CityAdapter;
import shop.market.core.ui.model.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySelectCategory extends ToolbarActivity {
    RecyclerView categoryList;
    CardView changeCityCard;
    TextView cityTitle;
    CategoryAdapter categoryAdapter;
    /**
     * A snapshot of the top-level categories, built once by loadAllCategories. onBackPressed
     * compares against it to tell whether the list is at the top.
     */
    List<Category> allCategories;
    /**
     * The top-level array from the index JSON. loadCategories sets it, and loadAllCategories needs
     * it to be set first.
     */
    JSONArray categoriesJson;
    CardView backCard;

    /**
     * Used when the user is blocked. The dialog cannot be cancelled, and its only button finishes
     * the screen.
     */
    private void showAdLimitDialog(String msg){
        final Dialog dialog=new Dialog(this);
        dialog.setContentView(R.layout.dialog_normal);
        TextView title=(TextView) dialog.findViewById(R.id.title_tv);
        TextView desc=(TextView) dialog.findViewById(R.id.desc_tv);
        TextView ok=(TextView) dialog.findViewById(R.id.yes);
        title.setText(R.string.ad_limitation);
        desc.setText(msg);
        ok.setText(R.string.exit_btn);
        View yes=dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Cannot be cancelled either. Its button opens PlansActivity and closes this screen, so the
     * user either buys a plan or leaves.
     */
    private void showMembershipDialog(String msg){
        final Dialog dialog=new Dialog(this);
        dialog.setContentView(R.layout.dialog_normal);
        TextView title=(TextView) dialog.findViewById(R.id.title_tv);
        TextView desc=(TextView) dialog.findViewById(R.id.desc_tv);
        TextView ok=(TextView) dialog.findViewById(R.id.yes);
        title.setText(R.string.ad_limitation);
        desc.setText(msg);
        ok.setText(R.string.membership_buyy);
        View yes=dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivitySelectCategory.this, PlansActivity.class));
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Walks a chain of checks in which any failing step shows the membership dialog. Example:
     * status "true", time not "finish", user_plan.submit_ad_status "yes" and amount "3" passes. An
     * amount of "unlimited" also passes, while "0" or a non-numeric amount shows
     * ad_amount_finished. A parse error sends the user to the retry view before the blocking check
     * runs.
     */
    private void checkUserPlan(){
        showLoading();
        Request<String> request=new StringRequest(Request.Method.POST, General.getInstance().buildUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideStatusViews();
                try{
                    JSONObject jsonObject=new JSONObject(response);
                    if (jsonObject.get("status").toString().equalsIgnoreCase("true")){
                        if (!jsonObject.get("time").toString().equalsIgnoreCase("finish")) {
                            String plan = jsonObject.get("user_plan").toString();
                            // user_plan is read through toString and parsed again, so this works
                            // whether the server sends it as a nested object or as a JSON string.
                            JSONObject jo = new JSONObject(plan);
                            if (jo.get("submit_ad_status").toString().equalsIgnoreCase("yes")) {
                                String amount = jsonObject.get("amount").toString();
                                try {
                                    if (amount.equalsIgnoreCase("unlimited")){
                                        hideStatusViews();
                                    } else if (Integer.parseInt(amount) > 0) {
                                        hideStatusViews();
                                    }
                                    else
                                        showMembershipDialog(getString(R.string.ad_amount_finished));
                                }catch (Exception w){
                                    showMembershipDialog(getString(R.string.ad_amount_finished));
                                }
                            } else {
                                showMembershipDialog(getString(R.string.plan_cant_submit_ad));
                            }
                        }else{
                            showMembershipDialog(getString(R.string.plan_time_ended));
                        }
                    }else{
                        showMembershipDialog(getString(R.string.failed_getting_user_data));
                    }
                    // Runs after every branch that does not throw, including after a membership
                    // dialog has been shown.
                    checkUserBlocking();
                }catch (Exception e){
                    showErrorWithRetry(new Runnable() {
                        @Override
                        public void run() {
                            checkUserPlan();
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
                        checkUserPlan();
                    }
                });
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params=new HashMap<>();
                params.put("action","checkUserPlanData");
                params.put("userId",settings.getUid());
                return params;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        General.getInstance().addToRequestQueue(request);
    }

    /**
     * Only the value "blocked" triggers the exit dialog, and any other non-null status lets the
     * user continue. A missing or null status, a parse error or a network error shows the retry
     * view, which repeats only this check.
     */
    private void checkUserBlocking(){
        showLoading();
        Request<String> request=new StringRequest(Request.Method.POST, General.getInstance().buildUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideStatusViews();
                try{
                    JSONObject result=new JSONObject(response);
                    if(!result.isNull("status")){
                        if (result.get("status").toString().equalsIgnoreCase("blocked")){
                            showAdLimitDialog(getString(R.string.blocked_msg));
                        }else{
                            hideStatusViews();
                        }
                    }else{
                        showErrorWithRetry(new Runnable() {
                            @Override
                            public void run() {
                                checkUserBlocking();
                            }
                        });
                    }
                }catch (Exception e){
                    showErrorWithRetry(new Runnable() {
                        @Override
                        public void run() {
                            checkUserBlocking();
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
                        checkUserBlocking();
                    }
                });
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params=new HashMap<>();
                params.put("action","checkUserBlocking");
                params.put("userId",settings.getUid());
                return params;
            }
        };
        request.setShouldCache(false);
        General.getInstance().addToRequestQueue(request);
    }

    /**
     * Returns the screen to the top level. It hides the back card, rebuilds the category list from
     * settings.getIndex() and installs a new adapter. Any parse failure is swallowed and leaves
     * the previous adapter in place. onCreate calls it, and so does onBackPressed when the adapter
     * cannot step up.
     */
    private void loadCategories(){

        setBackCardVisibility(View.GONE);

        String categoriesStrJson=settings.getIndex();
        List<Category> categories=new ArrayList<>();
        try{
            JSONObject jsonObject=new JSONObject(categoriesStrJson);
            categoriesJson=jsonObject.getJSONArray("categories");
            if (allCategories==null)
                loadAllCategories();
            for (int i=0;i<categoriesJson.length();i++){
                JSONObject jcat=categoriesJson.getJSONObject(i);
                // Constructor order is title, id, image, children array, count.
                Category cat=new Category(jcat.get("title").toString(),
                        jcat.get("id").toString(),
                        jcat.get("image").toString(),
                        jcat.getJSONArray("children"),
                        jcat.get("count").toString());
                categories.add(cat);
            }
            categoryList.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
            categoryAdapter=new CategoryAdapter(this,categories,"new");
            NestedScrollView nestedScrollView = (NestedScrollView) findViewById(R.id.nested);
            categoryAdapter.setNestedScrollView(nestedScrollView);
            categoryList.setAdapter(categoryAdapter);
        }catch(Exception e){}
    }

    /**
     * Parses the same array into a separate list. If an entry fails to parse, the snapshot keeps
     * only the entries before it.
     */
    private void loadAllCategories(){
        allCategories=new ArrayList<>();
        try{
            for (int i=0;i<categoriesJson.length();i++){
                JSONObject jcat=categoriesJson.getJSONObject(i);
                Category cat=new Category(jcat.get("title").toString(),
                        jcat.get("id").toString(),
                        jcat.get("image").toString(),
                        jcat.getJSONArray("children"),
                        jcat.get("count").toString());
                allCategories.add(cat);
            }
        }catch(Exception e){}
    }

    /**
     * Builds [id, name] pairs and shows them in a filterable dialog. With withAll, a "-1" entry
     * labelled all_of comes first. The type string is handed to CityAdapter along with the dialog,
     * and CityAdapter handles the pick. A city missing "id" or "name" throws JSONException before
     * the dialog is created.
     */
    private void showCityPicker(JSONArray cities, boolean withAll,final String type) throws JSONException {

        List<String[]> citiesList=new ArrayList<>();
        if (withAll)
            citiesList.add(new String[]{"-1",getString(R.string.all_of)});
        for (int i=0;i<cities.length();i++) {
            JSONObject jcity=cities.getJSONObject(i);
            citiesList.add(new String[]{jcity.get("id").toString(),jcity.get("name").toString()});
        }

        final Dialog dialog=new Dialog(this);
        dialog.setContentView(R.layout.dialog_city);
        EditText editText = (EditText) dialog.findViewById(R.id.editText_dialog);
        final RecyclerView recyclerView=(RecyclerView) dialog.findViewById(R.id.recyclerCity);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The filter runs only once an adapter is attached. Empty text restores the full
                // list, and any other text filters it.
                if (recyclerView.getAdapter() != null) {
                    CityAdapter cityAdapter = (CityAdapter) recyclerView.getAdapter();
                    if (charSequence.toString().length() == 0)
                        cityAdapter.resetFilter();
                    else
                        cityAdapter.filter(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        CityAdapter cityAdapter=new CityAdapter(this,citiesList,dialog,type);
        recyclerView.setAdapter(cityAdapter);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // With no list (the categories failed to load) or the top-level snapshot shown, the
        // screen is left. Otherwise the adapter steps up one level.
        if (categoryAdapter == null || hasSameCategories(categoryAdapter.categories,allCategories))
            super.onBackPressed();
        else {
            if (categoryAdapter != null) {
                // When goBack reports no parent level, the top level is rebuilt from the index;
                // when it succeeds, the back card is shown.
                if (!categoryAdapter.goBack())
                    loadCategories();
                else
                    setBackCardVisibility(View.VISIBLE);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_category);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        categoryList=(RecyclerView) findViewById(R.id.recycler_category);
        changeCityCard=(CardView) findViewById(R.id.change_city_card);
        cityTitle=(TextView) findViewById(R.id.city_select_title);
        backCard = (CardView) findViewById(R.id.card_back);

        categoryList.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        loadCategories();
        setupToolbar(this,getString(R.string.new_adv_title_),getString(R.string.choose_category));


        // The string resource holds an "xxx" placeholder that is replaced with the bold city name.
        // Example: city "X" gives "...<strong>X</strong>...", which Html.fromHtml renders.
        cityTitle.setText(Html.fromHtml(getString(R.string.location_you_entered).replace("xxx","<strong>"+settings.getCityName()+"</strong>")));
        changeCityCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A fresh AppPreferences replaces the inherited settings field before the city
                    // list is read. Any failure here is swallowed, and no dialog appears.
                    settings = new AppPreferences(ActivitySelectCategory.this);
                    String allCities = settings.getAllCities();
                    JSONArray cities = new JSONArray(allCities);
                    // No "all" entry is offered here, and the type "newad" goes to CityAdapter.
                    showCityPicker(cities, false,"newad");

                }catch (Exception e){}

            }
        });
        hideSearchIcon();

        // Only plans "on" combined with plan-submit not "on" runs the plan check, which then
        // chains to the blocking check; every other case checks blocking alone.
        if (settings.getPlanEnable().equalsIgnoreCase("on")) {
            if (!settings.getPlanSubmitEnable().equalsIgnoreCase("on"))
                checkUserPlan();
            else
                checkUserBlocking();
        }else{
            checkUserBlocking();
        }

        backCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back card shares the hardware back logic.
                onBackPressed();
            }
        });


    }
    /**
     * Compares two lists by category id, in order and ignoring case. Different sizes give false at
     * once. Example: ids [a, b] against [A, b] give true, and [a, b] against [b, a] give false.
     */
    boolean hasSameCategories(List<Category> list1, List<Category> list2){
        if (list1.size()!=list2.size()){
            return false;
        }
        boolean result=true;
        for (int i=0;i<list1.size();i++){
            if (!list1.get(i).id.equalsIgnoreCase(list2.get(i).id))
                result=false;
        }
        return result;
    }

    public void setBackCardVisibility(int visibility){
        backCard.setVisibility(visibility);
    }

}
