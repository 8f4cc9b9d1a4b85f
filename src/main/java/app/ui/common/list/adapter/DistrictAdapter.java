/*
 * Changes only what a row click does in CityAdapter, and picks the target by the runtime type of
 * context. The two filter screens get fullList and the chosen id, and the new-ad screen gets the
 * id and title. context, fullList and dialog are inherited from CityAdapter.
 */
package app.ui.common.list.adapter;

import android.app.Dialog;
import android.content.Context;

import com.sytelor.app.charsoogh.activity.ActivityFullWidthMapWeb;
import com.sytelor.app.charsoogh.activity.ActivityNewAdvertise;
import com.sytelor.app.charsoogh.activity.SortActivity;

import app.ui.dialog.list.adapter.CityAdapter;

import java.util.List;

/**
 * Searchable single-choice list of {id, title} rows: districts in the new-ad screen, categories in
 * the filter and map screens. Rows and filtering are the city list's; a click hands the choice to
 * the screen and closes the dialog.
 */
public class DistrictAdapter extends CityAdapter {

    public DistrictAdapter(Context context, List<String[]> items, Dialog dialog) {
        super(context, items, dialog);
    }

    /**
     * With any other kind of context nothing is selected, but the dialog still closes.
     */
    @Override
    protected void onRowClicked(String id, String title) {
        // The spinners of both screens hold the full list, so the index is looked up there.
        if (context instanceof SortActivity)
            ((SortActivity) context).selectCategoryById(fullList, id);
        else if (context instanceof ActivityFullWidthMapWeb)
            ((ActivityFullWidthMapWeb) context).selectCategoryById(fullList, id);
        else if (context instanceof ActivityNewAdvertise)
            ((ActivityNewAdvertise) context).onDistrictSelected(id, title);
        // Closed after the choice is handed over, in every branch, including when no screen
        // matched.
        dialog.dismiss();
    }
}
