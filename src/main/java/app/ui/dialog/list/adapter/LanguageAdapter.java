/*
 * Lists the available languages; each row shows the native name, and a click saves the language
 * code, closes the dialog and rebuilds the hosting activity. The list is used as given, with no
 * filtering or copying.
 */
package app.ui.dialog.list.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import java.util.List;

/**
 * Language list of the splash screen. Rows are {code, native name}. A click stores the code and
 * restarts the splash, which then loads the app in that language.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

    Context context;
    List<String[]> langs;
    Dialog dialog;

    public LanguageAdapter(Context context, List<String[]> langs, Dialog dialog) {
        this.context = context;
        this.langs = langs;
        this.dialog = dialog;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_list_text, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String[] lang = langs.get(position);
        holder.name.setText(lang[1]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is saved before recreate so that the rebuilt activity finds the new
                // language in AppPreferences.
                AppPreferences.getInstance(context).setLang(lang[0]);
                // The context must be an Activity, since it is cast for recreate once the dialog
                // is closed.
                dialog.dismiss();
                ((Activity) context).recreate();
            }
        });
    }

    @Override
    public int getItemCount() {
        return langs.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView;
        }
    }
}
