/*
 * Shows a filterable list of cities and, on a click, applies the choice in the way the opening
 * screen expects. fullList keeps every city and shownList the rows currently displayed; filter and
 * resetFilter rebuild shownList and redraw. onRowClicked branches on the runtime class of context:
 * most branches store the city in AppPreferences first and then dismiss the dialog before
 * reloading, restarting or moving on, so the next screen reads the new city.
 */
package app.ui.dialog.list.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.ActivityFullWidthMapWeb;
import com.sytelor.app.charsoogh.activity.ActivitySelectCategory;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.activity.MyAdsActivity;
import com.sytelor.app.charsoogh.activity.SplashActivity;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Searchable city list of the city dialogs. Rows are {id, name}. What a click does depends on the
 * screen that opened the dialog and, in MainActivity and MyAdsActivity, on type. DistrictAdapter
 * shows its rows the same way.
 */
public class CityAdapter extends RecyclerView.Adapter<CityAdapter.ViewHolder> {

    protected Context context;
    protected List<String[]> fullList;
    List<String[]> shownList;
    protected Dialog dialog;
    String type;

    public CityAdapter(Context context, List<String[]> cities, Dialog dialog) {
        this(context, cities, dialog, null);
    }

    public CityAdapter(Context context, List<String[]> cities, Dialog dialog, String type) {
        this.context = context;
        this.fullList = cities;
        // A copy, so filtering never changes the caller's list, which stays whole as fullList.
        this.shownList = new ArrayList<>(cities);
        this.dialog = dialog;
        this.type = type;
    }

    // Keeps the cities whose name contains text, ignoring case.
    public void filter(String text) {
        shownList = new ArrayList<>();
        for (String[] city : fullList) {
            // An empty text keeps every city, since every string contains it; text must not be
            // null. For example "ab" keeps both "Abc" and "Xab".
            if (city[1].toLowerCase().contains(text.toLowerCase()))
                shownList.add(city);
        }
        notifyDataSetChanged();
    }

    public void resetFilter() {
        shownList = new ArrayList<>(fullList);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_list_text, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions index shownList, so a click reports the city shown in that row even while a
        // filter is active.
        final String[] city = shownList.get(position);
        holder.name.setText(city[1]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRowClicked(city[0], city[1]);
            }
        });
    }

    /**
     * Protected so a subclass can give rows another click action; a context that matches none of
     * the branches leaves the dialog open and changes nothing.
     */
    protected void onRowClicked(String id, String name) {
        AppPreferences settings = AppPreferences.getInstance(context);
        // The splash branch saves the city and hands control back through proceedToMain instead of
        // restarting anything.
        if (context instanceof SplashActivity) {
            settings.setCity(id);
            settings.setCityName(name);
            dialog.dismiss();
            ((SplashActivity) context).proceedToMain();
        } else if (context instanceof MainActivity) {
            settings.setCity(id);
            settings.setCityName(name);
            // MainActivity opens the new-ad screen on its next start.
            if ("newad".equalsIgnoreCase(type))
                settings.setShouldGo("newad");
            dialog.dismiss();
            // The app starts again from the splash so every screen loads the new city.
            Intent intent = new Intent(context, SplashActivity.class);
            // NEW_TASK with CLEAR_TASK removes the existing activities, so no screen still showing
            // the old city remains on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } else if (context instanceof MyAdsActivity) {
            // The "myads" case only changes the city shown on this screen and reloads its ads,
            // without saving it; any other type, including null, stores the city for the whole app
            // and opens category selection.
            if ("myads".equalsIgnoreCase(type)) {
                ((MyAdsActivity) context).setCity(id, name);
                ((MyAdsActivity) context).loadAds(id);
            } else {
                settings.setCity(id);
                settings.setCityName(name);
                context.startActivity(new Intent(context, ActivitySelectCategory.class));
            }
            dialog.dismiss();
        } else if (context instanceof ActivitySelectCategory) {
            settings.setCity(id);
            settings.setCityName(name);
            // The dialog is closed before the activity is rebuilt with the newly saved city.
            dialog.dismiss();
            ((ActivitySelectCategory) context).recreate();
        } else if (context instanceof ActivityFullWidthMapWeb) {
            ((ActivityFullWidthMapWeb) context).selectCityById(fullList, id);
            // Dismissed after selectCityById, which was given fullList rather than shownList, so
            // the id is looked up among every city even while a filter hides some.
            dialog.dismiss();
        }
    }

    @Override
    public int getItemCount() {
        return shownList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            // The row layout's root must be a TextView.
            name = (TextView) itemView;
        }
    }
}
