/*
 * Lists report reasons as text rows in a RecyclerView. The dialog and the ad screen are passed in
 * by the caller, and each row's click calls reportPost on that screen with the reason's exact
 * text.
 */
package app.listing.ui.shared.adapter;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.ActivitySingleAdvertise;

import java.util.List;

/**
 * Report reasons in the report dialog. A tap closes the dialog and sends that reason.
 */
public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ViewHolder> {

    Dialog dialog;
    ActivitySingleAdvertise activity;
    List<String> reasons;

    public ReportAdapter(Dialog dialog, ActivitySingleAdvertise activity, List<String> reasons) {
        this.dialog = dialog;
        this.activity = activity;
        this.reasons = reasons;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated from the parent's context, because this adapter keeps no Context of its own.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_report, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Declared final so the click listener below can capture the reason of this row.
        final String reason = reasons.get(position);
        holder.reason.setText(reason);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before reportPost runs, so it is gone whatever the report
                // then does.
                dialog.dismiss();
                activity.reportPost(reason);
            }
        });
    }

    @Override
    public int getItemCount() {
        return reasons.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView reason;

        ViewHolder(View itemView) {
            super(itemView);
            reason = itemView.findViewById(R.id.report_reason);
        }
    }
}
