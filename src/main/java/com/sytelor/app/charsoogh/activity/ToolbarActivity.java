/*
 * Shared activity base that forces an app-wide locale before the activity receives its context,
 * locks portrait with a black status bar in onCreate, and builds one of three toolbar layouts into
 * the screen's toolbar_ll container. settings is only created in onCreate, so setupToolbar,
 * showLoading and showErrorWithRetry must run after super.onCreate. The toolbar's search icon
 * toggles a search card, and searchOpen records that state so onBackPressed can close the card
 * instead of leaving the screen. A search typed on the keyboard or tapped on the card starts
 * SearchActivity with the text in the "term" extra. showLoading, showErrorWithRetry and
 * hideStatusViews switch the layout's loading and error panels.
 */
package com.sytelor.app.charsoogh.activity;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.Locale;

public class ToolbarActivity extends AppCompatActivity {

    /**
     * Created in onCreate and null before it. getPrimaryColor is always prefixed with "#" before
     * Color.parseColor, so it must hold bare hex digits: "3F51B5" becomes "#3F51B5", while a
     * malformed value makes parseColor throw IllegalArgumentException.
     */
    public AppPreferences settings;
    /**
     * Holds the toolbar from the latest setupToolbar call. Every listener looks up its children
     * through this field, so calling setupToolbar again retargets the old listeners to the new
     * view.
     */
    View toolbarView;
    /**
     * Set only by the search icon's click handler and cleared there or in onBackPressed. All three
     * toolbar styles share this flag.
     */
    public boolean searchOpen = false;

    //locale Methods
    private Context wrapLocale(Context context){
        Locale locale = Locale.ENGLISH;
        // DEFULT_LANG equal to "en", ignoring case, selects English. Any other value selects the
        // "fa" locale.
        if(context.getResources().getString(R.string.DEFULT_LANG).equalsIgnoreCase("en")){
            locale = Locale.ENGLISH;
        }else{
            locale = new Locale("fa");
        }

        // Changes the JVM default as well, so number and date formatting that relies on
        // Locale.getDefault follows the same language as the resources.
        Locale.setDefault(locale);

        // Only API 25 and up (above N) get a separate configuration context. Older versions keep
        // the same context and have its Resources configuration overwritten in place instead.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N){
            return createLocaleContext(context,locale);
        }

        updateLocaleConfig(context,locale);

        return context;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Context createLocaleContext(Context context,Locale locale) {
        // Copies the configuration so the Resources object behind the base context is left
        // unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateLocaleConfig(Context context,Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Mutates the object returned by getConfiguration and pushes it back with
        // updateConfiguration. The change therefore applies to that Resources instance for every
        // user of it. The returned context is ignored by wrapLocale.
        configuration.locale = locale;
        resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        return context;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so layout inflation and every string lookup in
        // this activity already see the chosen locale.
        Context context = wrapLocale(newBase);
        super.attachBaseContext(context);
    }


    //general
    public void hideStatusViews(){
        // Both changes share one try block. If error_ll is absent, findViewById returns null and
        // the exception skips hiding loading_ll as well; the failure is ignored.
        try{
            findViewById(R.id.error_ll).setVisibility(View.GONE);
            findViewById(R.id.loading_ll).setVisibility(View.GONE);
        }catch (Exception ex){

        }
    }

    /**
     * Requires toolbar_ll and a toolbar already added by setupToolbar. Otherwise search_iv is not
     * found and a NullPointerException is thrown. Clicks are also disabled so the hidden icon
     * cannot toggle searchOpen.
     */
    public void hideSearchIcon(){
        LinearLayout toolbarLL = findViewById(R.id.toolbar_ll);
        toolbarLL.findViewById(R.id.search_iv).setVisibility(View.GONE);
        toolbarLL.findViewById(R.id.search_iv).setEnabled(false);
        toolbarLL.findViewById(R.id.search_iv).setClickable(false);
    }

    //toolbar
    public void setupToolbar(Context ctx , String title , String subT){

        // "material" must match exactly, "sharp" ignores case, and any other style, including an
        // unknown one, falls through to final_toolbar.
        if(settings.getToolbarStyle().equals("material")){
            toolbarView = LayoutInflater.from(ctx).inflate(R.layout.material_toolbar,null,false);

            //search show
            if(toolbarView.findViewById(R.id.search_iv) != null) {
                // All search, colouring, logo and keyboard wiring is skipped when the inflated
                // layout has no search_iv. Adding the toolbar, setting the title and sizing the
                // spacer still happen below.
                toolbarView.findViewById(R.id.search_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ImageView searchIv = toolbarView.findViewById(R.id.search_iv);
                        // The first tap opens the card and swaps the icon to a close image. The
                        // next tap closes it and restores the search image.
                        if (!searchOpen) {
                            searchOpen = true;

                            // Plays SlideInDown once over 300 ms. The card is made visible in
                            // onStart so it does not appear before the slide begins. playOn uses
                            // an activity-wide lookup, which reaches the card because toolbarView
                            // is already attached by then.
                            YoYo.with(Techniques.SlideInDown).repeat(0).duration(300).onStart(new YoYo.AnimatorCallback() {
                                @Override
                                public void call(Animator animator) {
                                    toolbarView.findViewById(R.id.card_search).setVisibility(View.VISIBLE);
                                }
                            }).playOn(findViewById(R.id.card_search));
                            searchIv.setImageResource(R.drawable.ic_close2);

                            // Reassigned on every opening, so the previous listener is replaced
                            // rather than stacked.
                            toolbarView.findViewById(R.id.goForSearch).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final EditText tempEdt = toolbarView.findViewById(R.id.search_edt);
                                    Intent startSearchedActivity = new Intent(ToolbarActivity.this, SearchActivity.class);
                                    // Text is read when the card is tapped, so an empty field
                                    // sends an empty "term".
                                    startSearchedActivity.putExtra("term", tempEdt.getText().toString());
                                    startActivity(startSearchedActivity);
                                }
                            });

                        } else {
                            // Closing hides the card immediately, with no reverse animation.
                            toolbarView.findViewById(R.id.card_search).setVisibility(View.GONE);
                            searchOpen = false;
                            searchIv.setImageResource(R.drawable.thick_search_iv);
                        }
                    }
                });

                ((ImageView)toolbarView.findViewById(R.id.search_iv)).setColorFilter(Color.parseColor("#ffffff"));
                ((LinearLayout)toolbarView.findViewById(R.id.toolbar_main)).setBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
                ((CardView)toolbarView.findViewById(R.id.goForSearch)).setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));

                ImageView logo = toolbarView.findViewById(R.id.logo_toolbar);
                // Logo requests are tied to this activity through Glide.with, so they are cleared
                // with its lifecycle. override(150) sets both target dimensions to 150 pixels.
                RequestBuilder<Drawable> logoRequest = Glide.with(ToolbarActivity.this).load(settings.getAppLogo());
                logoRequest.apply(new RequestOptions().override(150));
                logoRequest.into(logo);



                final EditText searchEdt = toolbarView.findViewById(R.id.search_edt);
                searchEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // The keyboard's search action behaves like tapping goForSearch. Returning
                        // true consumes it, while any other action returns false and gets the
                        // default editor handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            Intent startSearchedActivity = new Intent(ToolbarActivity.this, SearchActivity.class);
                            startSearchedActivity.putExtra("term", searchEdt.getText().toString());
                            startActivity(startSearchedActivity);
                            return true;
                        }
                        return false;
                    }
                });
            }





            // Clearing the container first makes a repeated setupToolbar call replace the old
            // toolbar instead of adding a second one.
            LinearLayout toolbarLL = findViewById(R.id.toolbar_ll);
            if(toolbarLL.getChildCount() > 0 ){
                toolbarLL.removeAllViews();
            }
            toolbarLL.addView(toolbarView,0);

            // A null title leaves the layout's own text. With a non-null title, subT must be
            // non-null because its length is read. An empty subT hides the subtitle with GONE so
            // it takes no space.
            if(title != null){
                TextView titleTV = toolbarView.findViewById(R.id.title_tv);
                TextView subtitleTV = toolbarView.findViewById(R.id.subtitle_tv);
                titleTV.setText(title);
                if(subT.length() > 0){
                    subtitleTV.setText(subT);
                }else{
                    subtitleTV.setVisibility(View.GONE);
                }
            }


            // The inv_tool spacer can only copy the toolbar's height after a layout pass, since
            // getHeight is 0 before that. The listener removes itself after the first pass, so
            // later layouts do not resize the spacer. A toolbar measuring 168 px gives a 168 px
            // spacer.
            if(toolbarView != null && findViewById(R.id.inv_tool) != null) {
                toolbarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        View invisible = findViewById(R.id.inv_tool);
                        ViewGroup.LayoutParams params = invisible.getLayoutParams();
                        params.height = toolbarView.getHeight();
                        invisible.setLayoutParams(params);

                        toolbarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }else if(settings.getToolbarStyle().equalsIgnoreCase("sharp")){
            // This style forces a white bar, tints the search icon and goForSearch with the
            // primary colour, and paints the city views black. Only the title is set further down;
            // there is no subtitle handling here.
            toolbarView = LayoutInflater.from(ctx).inflate(R.layout.toolbar_sharp,null,false);

            //search show
            if(toolbarView.findViewById(R.id.search_iv) != null) {
                toolbarView.findViewById(R.id.search_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ImageView searchIv = toolbarView.findViewById(R.id.search_iv);
                        if (!searchOpen) {
                            searchOpen = true;

                            YoYo.with(Techniques.SlideInDown).repeat(0).duration(300).onStart(new YoYo.AnimatorCallback() {
                                @Override
                                public void call(Animator animator) {
                                    toolbarView.findViewById(R.id.card_search).setVisibility(View.VISIBLE);
                                }
                            }).playOn(findViewById(R.id.card_search));
                            searchIv.setImageResource(R.drawable.ic_close2);

                            toolbarView.findViewById(R.id.goForSearch).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final EditText tempEdt = toolbarView.findViewById(R.id.search_edt);
                                    Intent startSearchedActivity = new Intent(ToolbarActivity.this, SearchActivity.class);
                                    startSearchedActivity.putExtra("term", tempEdt.getText().toString());
                                    startActivity(startSearchedActivity);
                                }
                            });

                        } else {
                            toolbarView.findViewById(R.id.card_search).setVisibility(View.GONE);
                            searchOpen = false;
                            searchIv.setImageResource(R.drawable.thick_search_iv);
                        }
                    }
                });

                // Any failure finding or casting toolbar_main is ignored, and the setup continues.
                try {
                    ((LinearLayout) toolbarView.findViewById(R.id.toolbar_main)).setBackgroundColor(Color.parseColor("#ffffff"));
                } catch (Exception ex) {

                }

                ((ImageView)toolbarView.findViewById(R.id.search_iv)).setColorFilter(Color.parseColor("#" + settings.getPrimaryColor()));

                // Unlike the material branch, this branch requires city_iv and city_name_tv to be
                // present, because they are tinted without a null check.
                ImageView cityv = toolbarView.findViewById(R.id.city_iv);
                TextView cityTv = toolbarView.findViewById(R.id.city_name_tv);

                cityv.setColorFilter(Color.parseColor("#000000"));
                cityTv.setTextColor(Color.parseColor("#000000"));

                ((CardView)toolbarView.findViewById(R.id.goForSearch)).setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));

                ImageView logo = toolbarView.findViewById(R.id.logo_toolbar);
                RequestBuilder<Drawable> logoRequest = Glide.with(ToolbarActivity.this).load(settings.getAppLogo());
                logoRequest.apply(new RequestOptions().override(150));
                logoRequest.into(logo);

                final EditText searchEdt = toolbarView.findViewById(R.id.search_edt);
                searchEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            Intent startSearchedActivity = new Intent(ToolbarActivity.this, SearchActivity.class);
                            startSearchedActivity.putExtra("term", searchEdt.getText().toString());
                            startActivity(startSearchedActivity);
                            return true;
                        }
                        return false;
                    }
                });
            }





            // Replaces any previous toolbar, exactly as in the material branch.
            LinearLayout toolbarLL = findViewById(R.id.toolbar_ll);
            if(toolbarLL.getChildCount() > 0 ){
                toolbarLL.removeAllViews();
            }
            toolbarLL.addView(toolbarView,0);

            // Only the title text and colour are set. subT is ignored and may be null in this
            // style.
            if(title != null){
                TextView titleTV = toolbarView.findViewById(R.id.title_tv);
                titleTV.setText(title);
                titleTV.setTextColor(Color.parseColor("#" + settings.getPrimaryColor()));
            }


            // Copies the toolbar's full height to the spacer once, as in the material branch.
            if(toolbarView != null && findViewById(R.id.inv_tool) != null) {
                toolbarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        View invisible = findViewById(R.id.inv_tool);
                        ViewGroup.LayoutParams params = invisible.getLayoutParams();
                        params.height = toolbarView.getHeight();
                        invisible.setLayoutParams(params);

                        toolbarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }else{
            // This default style loads no logo. Its city views and search controls take the
            // primary colour instead of black.
            toolbarView = LayoutInflater.from(ctx).inflate(R.layout.final_toolbar,null,false);

            //search show
            if(toolbarView.findViewById(R.id.search_iv) != null) {
                toolbarView.findViewById(R.id.search_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ImageView searchIv = toolbarView.findViewById(R.id.search_iv);
                        if (!searchOpen) {
                            searchOpen = true;

                            YoYo.with(Techniques.SlideInDown).repeat(0).duration(300).onStart(new YoYo.AnimatorCallback() {
                                @Override
                                public void call(Animator animator) {
                                    toolbarView.findViewById(R.id.card_search).setVisibility(View.VISIBLE);
                                }
                            }).playOn(findViewById(R.id.card_search));
                            searchIv.setImageResource(R.drawable.ic_close2);

                            toolbarView.findViewById(R.id.goForSearch).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final EditText tempEdt = toolbarView.findViewById(R.id.search_edt);
                                    Intent startSearchedActivity = new Intent(ToolbarActivity.this, SearchActivity.class);
                                    startSearchedActivity.putExtra("term", tempEdt.getText().toString());
                                    startActivity(startSearchedActivity);
                                }
                            });

                        } else {
                            toolbarView.findViewById(R.id.card_search).setVisibility(View.GONE);
                            searchOpen = false;
                            searchIv.setImageResource(R.drawable.thick_search_iv);
                        }
                    }
                });


                ((ImageView)toolbarView.findViewById(R.id.search_iv)).setColorFilter(Color.parseColor("#" + settings.getPrimaryColor()));
                ImageView cityv = toolbarView.findViewById(R.id.city_iv);
                TextView cityTv = toolbarView.findViewById(R.id.city_name_tv);

                // The city icon and label follow the primary colour here, whereas the sharp style
                // paints them black.
                cityv.setColorFilter(Color.parseColor("#" + settings.getPrimaryColor()));
                cityTv.setTextColor(Color.parseColor("#" + settings.getPrimaryColor()));

                ((CardView)toolbarView.findViewById(R.id.goForSearch)).setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));


                // The keyboard search action starts SearchActivity the same way as in the other
                // two styles.
                final EditText searchEdt = toolbarView.findViewById(R.id.search_edt);
                searchEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            Intent startSearchedActivity = new Intent(ToolbarActivity.this, SearchActivity.class);
                            startSearchedActivity.putExtra("term", searchEdt.getText().toString());
                            startActivity(startSearchedActivity);

                            return true;
                        }
                        return false;
                    }
                });
            }


            // secondaryToolbar is optional. Its background is only coloured when the layout has
            // it.
            if(toolbarView.findViewById(R.id.secondaryToolbar) != null){
                ((LinearLayout)toolbarView.findViewById(R.id.secondaryToolbar)).setBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
            }

            // Replaces any previous toolbar before inserting this one at index 0.
            LinearLayout toolbarLL = findViewById(R.id.toolbar_ll);
            if(toolbarLL.getChildCount() > 0 ){
                toolbarLL.removeAllViews();
            }
            toolbarLL.addView(toolbarView,0);

            // Title and subtitle follow the same rules as the material style: subT must be
            // non-null whenever title is non-null.
            if(title != null){
                TextView titleTV = toolbarView.findViewById(R.id.title_tv);
                TextView subtitleTV = toolbarView.findViewById(R.id.subtitle_tv);
                titleTV.setText(title);
                if(subT.length() > 0){
                    subtitleTV.setText(subT);
                }else{
                    subtitleTV.setVisibility(View.GONE);
                }
            }


            if(toolbarView != null && findViewById(R.id.inv_tool) != null) {
                toolbarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        View invisible = findViewById(R.id.inv_tool);
                        ViewGroup.LayoutParams params = invisible.getLayoutParams();
                        // In this style the spacer is 20 px shorter than the toolbar. A toolbar
                        // measuring 180 px gives a 160 px spacer.
                        params.height = toolbarView.getHeight() - 20;
                        invisible.setLayoutParams(params);

                        toolbarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
    }

    /**
     * Tapping footerContainer finishes the activity. A layout without it leaves this as a no-op.
     * Because Exception is declared, callers must catch or declare it.
     */
    public void setupFooterBack() throws Exception{
        LinearLayout footerBack = findViewById(R.id.footerContainer);
        if(footerBack != null){
            footerBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Shows the error panel and hides the loader. Every tap on retry calls run on the UI thread,
     * and the error panel stays visible unless run changes it. A missing view or unparsable colour
     * stops the remaining steps, and the failure is ignored.
     */
    public void showErrorWithRetry(final Runnable run){
        try {
            findViewById(R.id.error_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.loading_ll).setVisibility(View.GONE);
            ((CardView) findViewById(R.id.retry)).setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
            findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    run.run();
                }
            });
        }catch (Exception ex){

        }
    }

    /**
     * The tint setters exist only from API 21, hence the version guard. Older devices keep the
     * default progress colour, but the panels are still switched.
     */
    public void showLoading(){
        try {
            ProgressBar pb = findViewById(R.id.progressBar);
            if(pb != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pb.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#" + settings.getPrimaryColor())));
                    pb.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + settings.getPrimaryColor())));
                }
            }

            // Panel visibility is set even when there is no progressBar, because only the tinting
            // is guarded by the null check.
            findViewById(R.id.error_ll).setVisibility(View.GONE);
            findViewById(R.id.loading_ll).setVisibility(View.VISIBLE);
        }catch (Exception ex){

        }
    }


    @Override
    public void onBackPressed() {

        // While the search card is open, Back closes it and restores the search icon instead of
        // leaving. A second press then reaches the default behaviour.
        if(toolbarView != null && searchOpen){
            ((ImageView)toolbarView.findViewById(R.id.search_iv)).setImageResource(R.drawable.thick_search_iv);
            toolbarView.findViewById(R.id.card_search).setVisibility(View.GONE);
            searchOpen = false;
        }else{
            super.onBackPressed();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks portrait before any content is set. settings is created only after super.onCreate,
        // so it is available by the time subclasses build their toolbar.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        settings = new AppPreferences(this);


        //black status bar
        Window window = this.getWindow();
        // Translucency is cleared and system-bar background drawing is enabled, because the window
        // only applies setStatusBarColor when it draws the bar background itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
    }


}
