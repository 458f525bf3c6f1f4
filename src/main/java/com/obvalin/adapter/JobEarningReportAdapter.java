/*
 * Binds each FormulaField of the list given at construction to one inflated row, with the key in
 * one TextView and the value in the other. The list is read at bind time, so rows show what it
 * holds when RecyclerView asks.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.model.JobEarningsReport;

import java.util.ArrayList;

/**
 * Lists the formula fields of a task's earnings report (earning or pricing details), one
 * label/amount row per field.
 */
public class JobEarningReportAdapter extends RecyclerView.Adapter<JobEarningReportAdapter.ViewHolder> {
    private Activity activity;
    private ArrayList<JobEarningsReport.FormulaField> formulaFields;

    /**
     * @param activity      the screen that inflates the rows
     * @param formulaFields the report's fields; null shows no rows
     */
    public JobEarningReportAdapter(Activity activity, ArrayList<JobEarningsReport.FormulaField> formulaFields) {
        this.activity = activity;
        this.formulaFields = formulaFields;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the parent for layout params but not attached, because
        // RecyclerView attaches them.
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_job_earning_report_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JobEarningsReport.FormulaField formulaField = formulaFields.get(position);
        holder.tvKey.setText(formulaField.getKey());
        holder.tvValue.setText(formulaField.getValue());
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never reached with it.
        return formulaFields == null ? 0 : formulaFields.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvKey;
        private final TextView tvValue;

        ViewHolder(View itemView) {
            super(itemView);
            // The key goes to tvText and the value goes to tvTextValue of the row layout.
            tvKey = itemView.findViewById(R.id.tvText);
            tvValue = itemView.findViewById(R.id.tvTextValue);
        }
    }
}
