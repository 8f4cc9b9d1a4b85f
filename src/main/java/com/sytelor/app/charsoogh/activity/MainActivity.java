/*
 * The app's main screen. It builds a bottom navigation bar in one of three layouts chosen by a
 * settings value, and wires each tab so that it tints its icon and swaps a fragment into the
 * container. It also starts a background service, shows an optional city picker in the toolbar,
 * and runs any pending navigation action once. Tab state lives in navBar and currentFragment:
 * showFragment updates currentFragment, and the back key and onResume read it. Cities come from a
 * JSON array in settings and are shown in a filterable dialog, both for the toolbar header and
 * before posting a new ad.
 */
package com.sytelor.app.charsoogh.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.services.ServerService;

import de.hdodenhof.circleimageview.CircleImageView;

import app.ui.dialog.list.adapter.CityAdapter;
import app.core.ui.main.adapter.ItemAdapter;
import app.core.ui.main.model.Item;
import app.core.ui.main.fragment.BlogFragment;
import app.core.ui.main.fragment.CategoryFragment;
import app.core.ui.main.fragment.HomeFragment;
import app.core.ui.main.fragment.PremiumFragment;
import app.core.ui.main.fragment.SettingFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ToolbarActivity{

    /**
     * Starts as the view found by id, then setupBottomNav replaces it with the inflated style
     * layout. All click handlers and highlightTab look their icons up inside whatever navBar holds
     * when they run.
     */
    RelativeLayout navBar;
    /**
     * The last fragment given to showFragment, or null before the first tab is shown. Back
     * handling and onResume branch on its type.
     */
    Fragment currentFragment;
    /**
     * Set from outside through setAdapter. While it is null, refreshAdapter does nothing.
     */
    ItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view and toolbar must be in place before findViewById and setupBottomNav,
        // which look up R.id.botoom_nav_container and the toolbar views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar(this, settings.getAppName(),settings.getMotto() );
        navBar = findViewById(R.id.bottom_nav_bar);
        setupBottomNav();
        // Each startup step has its own try block, so an exception in one is dropped and the later
        // steps still run.
        try {
            Intent serviceIntent = new Intent(this, ServerService.class);
            startService(serviceIntent);
        }catch (Exception e){}
        try {
            updateCityHeader();
        }catch (Exception e){}
        try {
            openPendingAction();
        }catch (Exception e){}
    }

    // set up the bottom navigation bar.
    // different modes based on the theme loaded
    private void setupBottomNav(){
        // A single HomeFragment is created here and reused by every home-tab click. showFragment
        // hides it instead of removing it, so later clicks show the same instance. Every other tab
        // builds a new fragment on each click.
        final HomeFragment homeFragment = new HomeFragment();
        // The "square" check is case-sensitive, while "sharp" is matched ignoring case. Any other
        // value, including a differently cased "square", falls through to the circle layout.
        if (settings.getNavBar().equals("square")){
            LinearLayout bottomNavContainer = findViewById(R.id.botoom_nav_container);
            // The layout is inflated with no parent and not attached. It is added to the container
            // at the end of this branch, and its children can already be looked up and clicked
            // before then.
            navBar = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.bottom_nav_square, null, false);
            CardView addBtnCardView = navBar.findViewById(R.id.civNewAdv);
            // The stored color is hex without the leading "#", so a value such as "3F51B5" becomes
            // "#3F51B5". Color.parseColor throws IllegalArgumentException if the result is not a
            // valid color.
            addBtnCardView.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
            navBar.findViewById(R.id.category_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highlightTab((ImageView) navBar.findViewById(R.id.cat_iv));
                    showFragment( new CategoryFragment(), "CAT");
                }
            });
            navBar.findViewById(R.id.home_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView view = navBar.findViewById(R.id.home_image);
                    highlightTab(view);
                    showFragment( homeFragment, "HOME");
                }
            });
            // The icon and label are fixed once from this value. The click handler below reads
            // getThirdButton again on each click, so the fragment it opens follows the current
            // setting.
            final String third_button_behaviour = settings.getThirdButton();
            ImageView imageView = navBar.findViewById(R.id.third_button_iv);
            TextView textView = navBar.findViewById(R.id.third_button_text);
            if (third_button_behaviour.equalsIgnoreCase("featured")){
                imageView.setImageResource(R.drawable.featured_ic);
                textView.setText(getString(R.string.premiums));
            }else{
                imageView.setImageResource(R.drawable.blog_ic);
                textView.setText(settings.getBlogName());
            }
            navBar.findViewById(R.id.third_button_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (settings.getThirdButton().equalsIgnoreCase("featured")){
                        ImageView view = navBar.findViewById(R.id.third_button_iv);
                        highlightTab(view);
                        showFragment(new PremiumFragment(), "PREMIUM");
                    }else{
                        ImageView view = navBar.findViewById(R.id.third_button_iv);
                        highlightTab(view);
                        showFragment(new BlogFragment(), "BLOG");
                    }
                }
            });

            navBar.findViewById(R.id.setting_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView view = navBar.findViewById(R.id.setting_iv);
                    highlightTab(view);
                    showFragment( new SettingFragment(), "SETTING");
                }
            });
            // The add button has three outcomes. A user who is not logged in goes to login. A
            // logged-in user whose city is "-1" gets a toast and the city dialog. Anyone else goes
            // straight to category selection.
            navBar.findViewById(R.id.add_civ).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check if user is loggedin to premit him to publish a new ad
                    if (settings.isLogged()){
                        // chek if user has selected a city before adding a new ad
                        if (settings.getCity().equalsIgnoreCase("-1")){
                            Toast.makeText(MainActivity.this, getString(R.string.please_select_city_first), Toast.LENGTH_SHORT).show();
                            try {
                                String citiesJson = settings.getAllCities();
                                JSONArray cities = new JSONArray(citiesJson);
                                // display a city select dialog
                                showCityDialog(cities, false, "newad");
                            }catch (Exception e){}
                        }else {
                            startActivity(new Intent(MainActivity.this, ActivitySelectCategory.class));
                        }
                    }else {
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    }
                }
            });

            // if new ad posting is off in backend, the addd button will be hiden
            if ( settings.getSubmitState().equalsIgnoreCase("no")){
                // INVISIBLE keeps the button's space in the layout, unlike GONE. Clicks are also
                // turned off so the hidden view cannot start the posting flow.
                navBar.findViewById(R.id.add_civ).setVisibility(View.INVISIBLE);
                navBar.findViewById(R.id.add_civ).setClickable(false);
                navBar.findViewById(R.id.add_civ).setEnabled(false);
            }
            // show the home fragment
            navBar.findViewById(R.id.home_ll).callOnClick();
            TextView homeText = navBar.findViewById(R.id.home_text);
            // If the stored city name equals the localized "all of" label, the tab shows the
            // generic home text. Otherwise it shows the chosen city's name.
            if (settings.getCityName().equalsIgnoreCase(getString(R.string.all_of))){
                homeText.setText(getString(R.string.home));
            }else {
                homeText.setText( settings.getCityName());
            }
            // Index 0 puts the bar before any other children already in the container.
            bottomNavContainer.addView(navBar,0);

        }else if (settings.getNavBar().equalsIgnoreCase("sharp")){
            LinearLayout bottomNavContainer = findViewById(R.id.botoom_nav_container);
            navBar = (RelativeLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.botton_nav_sharp, null, false);
            navBar.findViewById(R.id.category_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highlightTab((ImageView) navBar.findViewById(R.id.cat_iv));
                    showFragment( new CategoryFragment(), "CAT");
                }
            });
            navBar.findViewById(R.id.home_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView view = navBar.findViewById(R.id.home_image);
                    highlightTab(view);
                    showFragment( homeFragment, "HOME");
                }
            });
            final String third_button_behaviour = settings.getThirdButton();
            ImageView imageView = navBar.findViewById(R.id.third_button_iv);
            TextView textView = navBar.findViewById(R.id.third_button_text);
            if (third_button_behaviour.equalsIgnoreCase("featured")){
                imageView.setImageResource(R.drawable.featured_ic);
                textView.setText(getString(R.string.premiums));
            }else{
                imageView.setImageResource(R.drawable.blog_ic);
                textView.setText(settings.getBlogName());
            }
            navBar.findViewById(R.id.third_button_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (settings.getThirdButton().equalsIgnoreCase("featured")){
                        ImageView view = navBar.findViewById(R.id.third_button_iv);
                        highlightTab(view);
                        showFragment(new PremiumFragment(), "PREMIUM");
                    }else{
                        ImageView view = navBar.findViewById(R.id.third_button_iv);
                        highlightTab(view);
                        showFragment(new BlogFragment(), "BLOG");
                    }
                }
            });

            navBar.findViewById(R.id.setting_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView view = navBar.findViewById(R.id.setting_iv);
                    highlightTab(view);
                    showFragment( new SettingFragment(), "SETTING");
                }
            });
            navBar.findViewById(R.id.add_civ).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check if user is loggedin to premit him to publish a new ad
                    if (settings.isLogged()){
                        // chek if user has selected a city before adding a new ad
                        if (settings.getCity().equalsIgnoreCase("-1")){
                            Toast.makeText(MainActivity.this, getString(R.string.please_select_city_first), Toast.LENGTH_SHORT).show();
                            try {
                                String citiesJson = settings.getAllCities();
                                JSONArray cities = new JSONArray(citiesJson);
                                showCityDialog(cities, false, "newad");
                            }catch (Exception e){}
                        }else {
                            startActivity(new Intent(MainActivity.this, ActivitySelectCategory.class));
                        }
                    }else {
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    }
                }
            });

            // if new ad posting is off in backend, the addd button will be hiden
            if ( settings.getSubmitState().equalsIgnoreCase("no")){
                navBar.findViewById(R.id.add_civ).setVisibility(View.INVISIBLE);
                navBar.findViewById(R.id.add_civ).setClickable(false);
                navBar.findViewById(R.id.add_civ).setEnabled(false);
            }
            // show the home fragment
            navBar.findViewById(R.id.home_ll).callOnClick();
            TextView homeText = navBar.findViewById(R.id.home_text);
            if (settings.getCityName().equalsIgnoreCase(getString(R.string.all_of))){
                homeText.setText(getString(R.string.home));
            }else {
                homeText.setText( settings.getCityName());
            }
            bottomNavContainer.addView(navBar,0);

        }else {
            LinearLayout bottomNavContainer = findViewById(R.id.botoom_nav_container);
            navBar = (RelativeLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.bottom_nav_circle, null, false);
            CircleImageView addBtnCircleImg = navBar.findViewById(R.id.civNewAdv);
            // SRC_IN paints the image's non-transparent pixels with the primary color. The circle
            // background below uses the same color.
            addBtnCircleImg.setColorFilter(Color.parseColor("#" + settings.getPrimaryColor()), PorterDuff.Mode.SRC_IN);
            addBtnCircleImg.setCircleBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
            navBar.findViewById(R.id.category_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highlightTab((ImageView) navBar.findViewById(R.id.cat_iv));
                    showFragment( new CategoryFragment(), "CAT");
                }
            });
            navBar.findViewById(R.id.home_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView view = navBar.findViewById(R.id.home_image);
                    highlightTab(view);
                    showFragment( homeFragment, "HOME");
                }
            });
             final String third_button_behaviour = settings.getThirdButton();
            ImageView imageView = navBar.findViewById(R.id.third_button_iv);
            TextView textView = navBar.findViewById(R.id.third_button_text);
            if (third_button_behaviour.equalsIgnoreCase("featured")){
                imageView.setImageResource(R.drawable.featured_ic);
                textView.setText(getString(R.string.premiums));
            }else{
                imageView.setImageResource(R.drawable.blog_ic);
                textView.setText(settings.getBlogName());
            }
            navBar.findViewById(R.id.third_button_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (settings.getThirdButton().equalsIgnoreCase("featured")){
                        ImageView view = navBar.findViewById(R.id.third_button_iv);
                        highlightTab(view);
                        showFragment(new PremiumFragment(), "PREMIUM");
                    }else{
                        ImageView view = navBar.findViewById(R.id.third_button_iv);
                        highlightTab(view);
                        showFragment(new BlogFragment(), "BLOG");
                    }
                }
            });

            navBar.findViewById(R.id.setting_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView view = navBar.findViewById(R.id.setting_iv);
                    highlightTab(view);
                    showFragment( new SettingFragment(), "SETTING");
                }
            });
            navBar.findViewById(R.id.add_civ).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check if user is loggedin to premit him to publish a new ad
                    if (settings.isLogged()){
                        // chek if user has selected a city before adding a new ad
                        if (settings.getCity().equalsIgnoreCase("-1")){
                            Toast.makeText(MainActivity.this, getString(R.string.please_select_city_first), Toast.LENGTH_SHORT).show();
                            try {
                                String citiesJson = settings.getAllCities();
                                JSONArray cities = new JSONArray(citiesJson);
                                showCityDialog(cities, false, "newad");
                            }catch (Exception e){}
                        }else {
                            startActivity(new Intent(MainActivity.this, ActivitySelectCategory.class));
                        }
                    }else {
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    }
                }
            });

// if new ad posting is off in backend, the addd button will be hiden
            if ( settings.getSubmitState().equalsIgnoreCase("no")){
                navBar.findViewById(R.id.add_civ).setVisibility(View.INVISIBLE);
                navBar.findViewById(R.id.add_civ).setClickable(false);
                navBar.findViewById(R.id.add_civ).setEnabled(false);
            }
            // Unlike the other two layouts, here the home label is set before the home click is
            // simulated, though both happen before the bar is attached.
            TextView homeText = navBar.findViewById(R.id.home_text);
            if (settings.getCityName().equalsIgnoreCase(getString(R.string.all_of))){
                homeText.setText(getString(R.string.home));
            }else {
                homeText.setText( settings.getCityName());
            }
            //open home fragment
            navBar.findViewById(R.id.home_ll).callOnClick();
            bottomNavContainer.addView(navBar,0);
        }
    }

    /**
     * Clears the tint from all four tab icons, then tints only the given view, so at most one icon
     * is highlighted at a time. All four ids must exist in the inflated layout, or a
     * clearColorFilter call fails on null.
     */
    private void  highlightTab(ImageView view){
        ImageView setting_iv = navBar.findViewById(R.id.setting_iv);
        ImageView home_image = navBar.findViewById(R.id.home_image);
        ImageView third_button_iv = navBar.findViewById(R.id.third_button_iv);
        ImageView cat_iv = navBar.findViewById(R.id.cat_iv);
        setting_iv.clearColorFilter();
        home_image.clearColorFilter();
        third_button_iv.clearColorFilter();
        cat_iv.clearColorFilter();
        view.setColorFilter(Color.parseColor("#" + settings.getPrimaryColor()));
    }

    private void openPendingAction(){
        // "newad" opens category selection and "myads" opens the user's ads, compared ignoring
        // case. Any other value opens nothing.
        String pendingAction = settings.consumeShouldGo();

        if (pendingAction.equalsIgnoreCase("newad")){
            startActivity(new Intent(MainActivity.this, ActivitySelectCategory.class));
        }else if (pendingAction.equalsIgnoreCase("myads")){
            startActivity(new Intent(MainActivity.this, MyAdsActivity.class));
        }
        // The action is cleared even when nothing matched.
        settings.setShouldGo("");
    }

    private void updateCityHeader(){
        // city header in the toolbar
        if (toolbarView != null){
            LinearLayout cityHeaderLayout = toolbarView.findViewById(R.id.header_city_ll);
            TextView selectedCityTV = toolbarView.findViewById(R.id.city_name_tv);

            // With the header "on", the city name is shown and tapping it opens the city dialog
            // with the "all" entry first and type "select_city".
            if ( settings.getHeaderCity().equalsIgnoreCase("on")){
                selectedCityTV.setText(settings.getCityName());
                cityHeaderLayout.setVisibility(View.VISIBLE);
                cityHeaderLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String citiesJson = settings.getAllCities();
                            JSONArray cities = new JSONArray(citiesJson);
                            showCityDialog(cities, true,"select_city");
                        }catch (Exception e){}
                    }
                });
                try {
                    // The toolbar subtitle is hidden for the styles "curve", "false" or empty,
                    // presumably so the city header can take its place. Other styles keep it.
                    if (settings.getToolbarStyle().equalsIgnoreCase("curve") || settings.getToolbarStyle().equalsIgnoreCase("") || settings.getToolbarStyle().equalsIgnoreCase("false")){
                        if (toolbarView.findViewById(R.id.subtitle_tv) != null){
                            toolbarView.findViewById(R.id.subtitle_tv).setVisibility(View.GONE);
                        }
                    }
                }catch (Exception e){}

            }else {
                // With the header off, the subtitle is shown again only for the "normal" style. A
                // missing subtitle view is skipped by the null check.
                cityHeaderLayout.setVisibility(View.GONE);
                try {
                    if (settings.getToolbarStyle().equalsIgnoreCase("normal")){
                        if (toolbarView.findViewById(R.id.subtitle_tv) != null){
                            toolbarView.findViewById(R.id.subtitle_tv).setVisibility(View.VISIBLE);
                        }
                    }
                }catch (Exception e){}
            }
        }
    }

    // change the fragment displayed
    public void showFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Trace: going from home to category hides homeFragment and adds a new CategoryFragment.
        // Going back to home removes that CategoryFragment, and because homeFragment is still
        // added it is shown rather than added again.
        if (currentFragment != null) {
            try {
                // Only the home tab's fragment is shown again; any other tab's fragment is
                // removed when left, so tab switches don't pile up hidden fragments.
                if (currentFragment instanceof HomeFragment)
                    transaction.hide(currentFragment);
                else
                    transaction.remove(currentFragment);

            }catch (Exception e){}
        }
        // Within this activity only the reused homeFragment can already be added. Each other tab
        // passes a new instance and takes the add branch.
        if (fragment.isAdded()) { // if the fragment is already in container
            transaction.show(fragment);
        } else { // fragment needs to be added to frame container
            transaction.add(R.id.container, fragment);
            // The tag goes on the back stack only when the fragment is first added. The back key
            // never reaches these entries, because onBackPressed below does not call the
            // superclass.
            transaction.addToBackStack(tag);
        }
        // Commit changes
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // currentFragment is updated before commit. commit only schedules the transaction, so the
        // new fragment may not be attached yet when this method returns.
        currentFragment = fragment;
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back handling from the category tab: CategoryFragment gets the first chance, and if
        // handleBackPressed returns false the home tab is selected. From home the activity
        // finishes. From any other tab, back returns to home.
        if (currentFragment instanceof CategoryFragment){
            //this is category fragment
            CategoryFragment categoryfragment = (CategoryFragment) currentFragment;
            if (!categoryfragment.handleBackPressed()){
                //this means the subcat fragment doe not handled the click
                navBar.findViewById(R.id.home_ll).callOnClick();
            }
        }else if (currentFragment instanceof HomeFragment){
         finish();
        } else {
            // this case is just in case something else is open so will close it and bring to home
            // fragment
            navBar.findViewById(R.id.home_ll).callOnClick();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // On resume the settings fragment's onActivityCreated is called again by hand with a
            // null bundle, so its setup code runs on every return to this screen. Exceptions from
            // it are dropped.
            if (currentFragment instanceof SettingFragment){
                currentFragment.onActivityCreated(null);
            }
        }catch (Exception e){}
        try {
            // Passing false skips reloadItems and only reassigns the list and calls refresh on the
            // registered adapter.
            refreshAdapter(false);
        }catch (Exception e){}


    }

    /**
     * Reads the adapter's current list and, when refreshList is true, passes it to reloadItems
     * first. It then assigns the same list reference back before calling refresh. Any exception is
     * dropped.
     */
    public void refreshAdapter(boolean refreshList){
        try {

            if (adapter != null){
                List<Item> allitems = adapter.items;
                if (refreshList){
                    adapter.reloadItems(allitems);
                }
                adapter.items= allitems;
                adapter.refresh();
            }
        }catch (Exception e){}
    }


    public void setAdapter(ItemAdapter adapter){
        // Holds a reference to the adapter owned elsewhere, so later onResume calls can refresh
        // it.
        this.adapter= adapter;
    }


    // displays the city list dialog
    public void showCityDialog(JSONArray jsonArray, boolean withAll, final String type) throws JSONException {
        List<String[]> cities = new ArrayList<>();
        if (withAll){
            cities.add( new String[]{"-1", getString(R.string.all_of)});
        }
        for (int p=0; p< jsonArray.length(); p++){
            JSONObject city = jsonArray.getJSONObject(p);
            cities.add( new String[]{city.get("id").toString(), city.get("name").toString()});
        }

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_city);
        EditText cityEdittext = dialog.findViewById(R.id.editText_dialog);
        final RecyclerView citiesRecycler = dialog.findViewById(R.id.recyclerCity);
        // The watcher is attached before the adapter is set further down, which is why it checks
        // for a null adapter. Empty text restores the full list, and any other text is passed to
        // the adapter's filter.
        cityEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (citiesRecycler.getAdapter() != null){
                    // This cast relies on the adapter always being the CityAdapter set further
                    // down in this method.
                    CityAdapter cityAdapter = (CityAdapter) citiesRecycler.getAdapter();
                    if (charSequence.toString().length() == 0){
                        cityAdapter.resetFilter();
                    }else {
                        cityAdapter.filter(charSequence.toString());
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        citiesRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter receives the dialog and the caller's type string, which in this activity is
        // "newad" or "select_city".
        CityAdapter adapter = new CityAdapter(this,cities, dialog, type);
        citiesRecycler.setAdapter(adapter);

        // A transparent window background removes the default dialog frame, so only the layout's
        // own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
